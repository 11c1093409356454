package no.nordicsemi.android.dfu;

import android.content.Context;

public class DfuServiceInitiator {
    private final String mDeviceAddress;

    public DfuServiceInitiator(String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }

    public DfuServiceInitiator setDeviceName(String name) { return this; }
    public DfuServiceInitiator setKeepBond(boolean keepBond) { return this; }
    public DfuServiceInitiator setForceDfu(boolean force) { return this; }
    public DfuServiceInitiator setForeground(boolean foreground) { return this; }
    public DfuServiceInitiator setZipType(int type) { return this; }
    public DfuServiceInitiator setDisableNotification(boolean disable) { return this; }
    public DfuServiceInitiator setPacketsReceiptNotificationsEnabled(boolean enabled) { return this; }
    public DfuServiceInitiator setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(boolean enable) { return this; }

    public void start(Context context, Class<? extends DfuBaseService> service) {
    }
}
