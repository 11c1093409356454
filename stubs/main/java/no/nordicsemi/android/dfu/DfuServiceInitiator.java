/*
 * STAND-IN: a small replacement of the DFU library's DfuServiceInitiator. The app was written
 * against a modified DFU library (it adds setZipType) that can't be had, and the published one
 * lacks that call. This holds only the members DeviceFirmwareUpdateActivity calls.
 */
package no.nordicsemi.android.dfu;

import android.content.Context;
import android.content.Intent;

/**
 * Collects the settings of one firmware update and starts the update service with them as intent
 * extras.
 */
public class DfuServiceInitiator {
    private final Intent mIntent = new Intent();

    public DfuServiceInitiator(String deviceAddress) {
        mIntent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, deviceAddress);
    }

    public DfuServiceInitiator setDeviceName(String name) {
        mIntent.putExtra(DfuBaseService.EXTRA_DEVICE_NAME, name);
        return this;
    }

    /**
     * 1 sends the bootloader zip, 2 the application zip.
     */
    public DfuServiceInitiator setZipType(int type) {
        mIntent.putExtra(DfuBaseService.EXTRA_TPV_ZIP_TYPE, type);
        return this;
    }

    // The settings below choose among ways of working that this stand-in does not have: it always
    // runs as a plain started service, without bonding, notifications or receipt packets.

    public DfuServiceInitiator setKeepBond(boolean keepBond) {
        return this;
    }

    public DfuServiceInitiator setForceDfu(boolean force) {
        return this;
    }

    public DfuServiceInitiator setForeground(boolean foreground) {
        return this;
    }

    public DfuServiceInitiator setDisableNotification(boolean disable) {
        return this;
    }

    public DfuServiceInitiator setPacketsReceiptNotificationsEnabled(boolean enabled) {
        return this;
    }

    public DfuServiceInitiator setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(boolean enable) {
        return this;
    }

    public void start(Context context, Class<? extends DfuBaseService> service) {
        context.startService(new Intent(mIntent).setClass(context, service));
    }
}
