/*
 * Writes the pictures of one or two templates to a badge over ISO-DEP while this screen is in
 * front. onResume switches reader mode on and onPause switches it off; if NFC is off, a dialog
 * offers the settings screen instead. Each discovered tag is handled on the NFC reader thread.
 * drawSides renders the badge pictures, send builds the full command list, transmits it command by
 * command and posts progress to the UI thread. The result is then posted back to either finish
 * with RESULT_OK or reset the bar. A volatile busy flag keeps a second tag from starting while one
 * transfer runs.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.ble.manager.SyncManager;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends template A and B (A twice with "mirror") to a badge held to the phone, over IsoDep in
 * the badge's picture format (SyncManager.toBadgePicture). Every command must be answered 90 00:
 * <pre>
 * start of a side: 80 10 side 00 04 length(4 bytes, big endian)     side 0 front, 1 back
 * picture data:    80 20 chunk(2 bytes) n data(n bytes)              chunks of CHUNK bytes in order
 * </pre>
 */
public class SyncNfcActivity extends BaseActivity implements NfcAdapter.ReaderCallback {
    /**
     * Picture bytes per data command, small enough for the one-byte length field; 1000 bytes go
     * out as four chunks of 240 and one of 40.
     */
    private static final int CHUNK = 240;

    private Template mTemplateA;
    private Template mTemplateB;
    private boolean mMirror;

    private NfcAdapter mNfcAdapter;
    private ProgressBar mProgressBar;
    private AlertDialog mAlertDialog;
    /**
     * Set on the reader thread and cleared on the UI thread, hence volatile.
     */
    private volatile boolean mBusy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mTemplateA = intent.getParcelableExtra("template_a");
        mTemplateB = intent.getParcelableExtra("template_b");
        mMirror = intent.getBooleanExtra("mirror", false);

        setContentView(R.layout.activity_sync_nfc);
        setToolbar(R.id.activity_sync_nfc_title, true);
        setTitle(R.string.nfc_title);
        mProgressBar = findViewById(R.id.activity_sync_nfc_progress);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            showToast(R.string.tips_nfc_not_supported);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No NFC hardware on this device.
        if (mNfcAdapter == null) return;
        // With NFC off no reader mode is started; returning from the settings screen triggers
        // onResume again, which re-checks and dismisses the dialog.
        if (!mNfcAdapter.isEnabled()) {
            showNfcDisabledDialog();
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        // Listens for NFC-A and NFC-B tags and skips the platform's NDEF check, so the tag reaches
        // onTagDiscovered directly.
        mNfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    @Override
    protected void onPause() {
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            // Paired with onResume: reader mode is dropped on every pause and re-enabled on every
            // resume.
            mNfcAdapter.disableReaderMode(this);
        }
        super.onPause();
    }

    private void showNfcDisabledDialog() {
        // A dialog still showing is reused; the dismiss listener clears the field so the next call
        // builds a new one.
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.tips)
                    .setMessage(R.string.nfc_disabled)
                    .setPositiveButton(R.string.nfc_settings,
                            (dialog, which) -> startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                    .setOnDismissListener(dialog -> mAlertDialog = null)
                    .create();
        }
        mAlertDialog.show();
    }

    /**
     * Runs on the NFC reader thread: draws both sides and sends them to the badge just held to the
     * phone.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        // A tag seen during a running transfer is ignored; the flag is cleared only in the UI
        // callback posted at the end.
        if (mBusy) return;
        mBusy = true;
        boolean success = false;
        // A tag without ISO-DEP gives null, success stays false and the failure toast is shown.
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep != null) {
            try {
                isoDep.connect();
                // Each transceive waits up to 3000 ms for the badge's answer.
                isoDep.setTimeout(3000);
                success = send(isoDep, drawSides());
            } catch (IOException e) {
                // A badge taken away mid-transfer surfaces here and counts as a failed sync.
                success = false;
            } finally {
                try {
                    // Closed in every case so the next tag can connect.
                    isoDep.close();
                } catch (IOException e) {
                    // already gone
                }
            }
        }
        final boolean result = success;
        runOnUiThread(() -> {
            mBusy = false;
            if (result) {
                showToast(R.string.tips_sync_successful);
                // Tells the calling screen that the badge was written.
                setResult(RESULT_OK);
                finish();
            } else {
                // Reset so the next attempt starts the bar from zero.
                mProgressBar.setProgress(0);
                showToast(R.string.tips_sync_failed);
            }
        });
    }

    /**
     * The pictures of the front and back, null for a side that has no template.
     */
    private byte[][] drawSides() {
        // In mirror mode template A is drawn for both the front and the back.
        Template[] templates = {mTemplateA, mMirror ? mTemplateA : mTemplateB};
        byte[][] sides = new byte[2][];
        for (int i = 0; i < 2; i++) {
            if (templates[i] == null) continue;
            // A new bitmap of the badge's size for each side.
            Bitmap bitmap = Bitmap.createBitmap(SyncManager.WIDTH, SyncManager.HEIGHT, Bitmap.Config.RGB_565);
            Utils.drawTemplate(this, templates[i], new Canvas(bitmap), SyncManager.WIDTH, SyncManager.HEIGHT, -1, true);
            sides[i] = SyncManager.toBadgePicture(bitmap);
        }
        return sides;
    }

    private boolean send(IsoDep isoDep, byte[][] sides) throws IOException {
        List<byte[]> commands = new ArrayList<>();
        for (int side = 0; side < sides.length; side++) {
            byte[] data = sides[side];
            // A side without a picture gets no header either, so a back-only send starts with side
            // byte 01.
            if (data == null) continue;
            int n = data.length;
            // Header with the length in big-endian order; for the back with 1000 bytes: 80 10 01
            // 00 04 00 00 03 E8.
            commands.add(new byte[]{(byte) 0x80, 0x10, (byte) side, 0, 4,
                    (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
            // The chunk number restarts at 0 for each side.
            for (int offset = 0, chunk = 0; offset < n; offset += CHUNK, chunk++) {
                int size = Math.min(CHUNK, n - offset);
                byte[] command = new byte[5 + size];
                command[0] = (byte) 0x80;
                command[1] = 0x20;
                // The chunk number is split into high and low bytes; chunk 300 is sent as 01 2C.
                command[2] = (byte) (chunk >> 8);
                command[3] = (byte) chunk;
                // At most 240, so a full chunk's length is the single byte F0.
                command[4] = (byte) size;
                System.arraycopy(data, offset, command, 5, size);
                commands.add(command);
            }
        }
        // Every command is built before sending so the bar's maximum is known; 1000 bytes per side
        // on both sides gives 2 × (1 + 5) = 12 steps.
        runOnUiThread(() -> mProgressBar.setMax(commands.size()));
        for (int i = 0; i < commands.size(); i++) {
            byte[] answer = isoDep.transceive(commands.get(i));
            // The last two bytes must be 90 00; the first other answer stops the send, and later
            // commands are not sent.
            if (answer == null || answer.length < 2 || answer[answer.length - 2] != (byte) 0x90
                    || answer[answer.length - 1] != 0) {
                return false;
            }
            // A fresh final copy for the lambda, as the loop index changes.
            final int sent = i + 1;
            runOnUiThread(() -> mProgressBar.setProgress(sent));
        }
        // Nothing to send, with both sides null, is reported as a failure.
        return !commands.isEmpty();
    }
}
