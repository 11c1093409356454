package com.bellatra.app.eassistant.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A horizontal progress dialog; indeterminate shows activity without a percentage.
 */
public class TpvProgressDialog extends ProgressDialog {

    public TpvProgressDialog(Context context) {
        this(context, false);
    }

    public TpvProgressDialog(Context context, boolean indeterminate) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setIndeterminate(indeterminate);
    }
}
