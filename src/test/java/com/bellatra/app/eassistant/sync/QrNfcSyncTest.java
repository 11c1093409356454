/*
 * Robolectric tests of single-badge sync reached by QR code or by NFC. openDeviceScreen stores
 * templates 1 and 2 as single templates A and B, then walks from the main screen through the label
 * screen to the single-device screen. scanCode drives the capture screen with QrFrame frames and
 * returns its result to the device screen. It then reads the screen's lookup task by reflection,
 * so that lookUp can wait on it. The NFC tests turn on the feature and the adapter and dispatch
 * BadgeIsoDep's tag; BadgeIsoDep records what is sent and can be given a responder.
 */
package com.bellatra.app.eassistant.sync;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bellatra.app.eassistant.sync.SingleSyncTest.click;
import static com.bellatra.app.eassistant.sync.SingleSyncTest.follow;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.widget.TextView;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.badge.Badge;
import com.bellatra.app.eassistant.badge.BadgeIsoDep;
import com.bellatra.app.eassistant.badge.QrFrame;
import com.bellatra.app.eassistant.db.DataProvider;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Device;
import com.bellatra.app.eassistant.ui.activity.MainActivity;
import com.bellatra.app.eassistant.ui.activity.SyncLabelActivity;
import com.bellatra.app.eassistant.ui.activity.SyncNfcActivity;
import com.bellatra.app.eassistant.ui.activity.SyncSingleDeviceActivity;
import com.bellatra.app.eassistant.utils.SpUtils;
import com.bellatra.app.eassistant.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BadgeIsoDep.class)
public class QrNfcSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SyncSingleDeviceActivity screen;
    /**
     * Set by scanCode from the device screen's mScanTask field; it resolves the scanned MAC to a
     * Device, or to null.
     */
    private AsyncTask<String, Void, Device> lookup;

    @Before
    public void setUp() {
        // CAMERA is granted as well, since scanCode opens the capture screen.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA);
        // Both simulated transports keep static state, so each test starts from a reset.
        BadgeIsoDep.reset();
        Badge.clear();
    }

    @After
    public void tearDown() {
        Badge.clear();
        // Unlike GroupSyncTest, the client here is closed by hand after the provider is shut down.
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(UriFactory.buildUri("template"));
        ((DataProvider) client.getLocalContentProvider()).shutdown();
        client.close();
    }

    /** Single sync tab with templates A and B -> next -> label texts -> next -> the device screen. */
    private void openDeviceScreen() {
        // The template ids are stored before the main screen is built, so the single sync tab
        // finds A and B already set.
        SpUtils.setSingleTemplateA(app, 1);
        SpUtils.setSingleTemplateB(app, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.fragment_sync_next_step));
        SyncLabelActivity labels = follow(main, SyncLabelActivity.class);
        click(labels.findViewById(R.id.activity_sync_label_next));
        screen = follow(labels, SyncSingleDeviceActivity.class);
        // Advances one second of main-looper time, so work the device screen posted with a delay
        // has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** QR menu -> capture screen shown "hello" (refused) then the code; returns its result. */
    private Intent scanCode(String code) {
        shadowOf(screen).clickMenuItem(R.id.menu_qrcode);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the request intent as it is, not parcelled; the camera is read by reflection
        // before the screen is destroyed, so its release can be checked afterwards.
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        Camera camera = ReflectionHelpers.getField(capture.get(), "mCamera");
        QrFrame.show(capture.get(), "hello");
        // A frame that is not a badge code gives a toast and leaves the capture screen open.
        assertEquals("Not a badge code: hello", ShadowToast.getTextOfLatestToast());
        assertFalse(capture.get().isFinishing());
        QrFrame.show(capture.get(), code);
        assertTrue(capture.get().isFinishing());
        Intent result = shadowOf(capture.get()).getResultIntent();
        // The result is read before destroy; destroying must release the camera.
        capture.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        shadowOf(screen).receiveResult(intent, shadowOf(capture.get()).getResultCode(), result);
        lookup = ReflectionHelpers.getField(screen, "mScanTask");
        return result;
    }

    private Device lookUp() throws Exception {
        // Blocks up to 5 seconds for the background result, then idles the looper so the lookup's
        // main-thread completion runs.
        Device device = lookup.get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return device;
    }

    @Test
    public void qrCodeFindsTheBadgeWithThatMacAndSends() throws Exception {
        Badge badge = Badge.putInRange("A1:B2:C3:D4:E5:F6", "TPV", 80, 1.5f);
        Badge other = Badge.putInRange("A1:B2:C3:D4:E5:F7", "TPV", 80, 1.5f);
        openDeviceScreen();
        // The scanned hex "a1b2c3d4e5f6" comes back as a lowercase, colon-separated MAC, yet the
        // lookup finds the badge stored in upper case.
        assertEquals("a1:b2:c3:d4:e5:f6", scanCode("a1b2c3d4e5f6").getStringExtra("mac"));
        // Badges advertise only after the scan, so the lookup itself must find them.
        Badge.advertise();
        int toasts = ShadowToast.shownToastCount();
        assertEquals("A1:B2:C3:D4:E5:F6", lookUp().mac);
        // Waits up to 2000 × 10 ms, which is 20 seconds, for the sync's result toast.
        for (int i = 0; i < 2000 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.tips_sync_successful), ShadowToast.getTextOfLatestToast());
        // Each side picture holds 800 × 480 entries; the other badge in range gets nothing.
        assertEquals(800 * 480, badge.sides[0].length);
        assertEquals(800 * 480, badge.sides[1].length);
        assertNull(other.sides[0]);
    }

    @Test
    public void aMacNoBadgeHasTimesOut() throws Exception {
        Badge.putInRange("A1:B2:C3:D4:E5:F7", "TPV", 80, 1.5f);
        openDeviceScreen();
        scanCode("a1b2c3d4e5f6");
        Badge.advertise();
        // Eleven seconds of looper time pass with no badge at that MAC, so the lookup ends with
        // null and the connect-failed toast.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertNull(lookUp());
        assertEquals(app.getString(R.string.tips_connect_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNfcTheNotSupportedDialogShows() {
        // FEATURE_NFC is not set in this test, so the NFC button starts no screen and shows the
        // not-supported dialog.
        openDeviceScreen();
        screen.findViewById(R.id.activity_sync_single_device_nfc).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tips_nfc_not_supported),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private SyncNfcActivity openNfcScreen() {
        // The feature must be declared before the screens are built; the adapter is enabled before
        // the NFC screen is created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        openDeviceScreen();
        screen.findViewById(R.id.activity_sync_single_device_nfc).performClick();
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        SyncNfcActivity nfc = Robolectric.buildActivity(SyncNfcActivity.class, intent).setup().get();
        // The discovered tag starts the transfer, and idling runs it; the NFC screen's result code
        // is then given to the device screen without data.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(BadgeIsoDep.tag());
        ShadowLooper.idleMainLooper();
        shadowOf(screen).receiveResult(intent, shadowOf(nfc).getResultCode(), null);
        return nfc;
    }

    @Test
    public void nfcSendsBothSidesToTheBadge() {
        SyncNfcActivity nfc = openNfcScreen();
        // Each side sent over NFC comes to 96000 bytes, and the picture for side 1 is 800 pixels
        // wide.
        assertEquals(96000, BadgeIsoDep.SIDES[0].size());
        assertEquals(96000, BadgeIsoDep.SIDES[1].size());
        assertEquals(800, BadgeIsoDep.picture(1).getWidth());
        assertEquals(app.getString(R.string.tips_sync_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(nfc.isFinishing());
        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aTagThatStopsAnsweringFails() {
        // The tag stops answering once more than 100 commands have been sent, and before that it
        // gives the same two-byte reply to every command.
        BadgeIsoDep.responder = apdu -> BadgeIsoDep.SENT.size() > 100 ? null : new byte[]{(byte) 0x90, 0};
        SyncNfcActivity nfc = openNfcScreen();
        assertEquals(app.getString(R.string.tips_sync_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(nfc.isFinishing());
        // After the failure the device screen's result code stays 0, RESULT_CANCELED, while a
        // successful transfer sets RESULT_OK.
        assertEquals(0, shadowOf(screen).getResultCode());
    }
}
