package no.nordicsemi.android.dfu;

import android.app.IntentService;
import android.content.Intent;

public abstract class DfuBaseService extends IntentService {
    public DfuBaseService() {
        super("DfuBaseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
