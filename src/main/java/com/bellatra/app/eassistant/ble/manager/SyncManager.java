package com.bellatra.app.eassistant.ble.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

public class SyncManager {

    public static SyncManager newInstance(Context context, float version, String mac, String bluetoothName, Handler handler) {
        return new SyncManager();
    }

    public int transmit(Bitmap front, Bitmap back, boolean reportProgress) {
        return 1;
    }

    public void cancel() {
    }

    public void disconnectBle() {
    }
}
