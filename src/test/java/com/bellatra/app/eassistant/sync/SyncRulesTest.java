/*
 * Checks the rules beneath the sync screens without walking the whole flow. These are how scan
 * results become device rows, how a bitmap is packed for a badge, and which integer
 * SyncManager.transmit returns for each kind of outcome. Badges come from Badge's static registry,
 * which is cleared and refilled with two badges per test. transmit also reports to a main-looper
 * Handler whose messages are copied into a list.
 */
package com.bellatra.app.eassistant.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.badge.Badge;
import com.bellatra.app.eassistant.ble.manager.SyncManager;
import com.bellatra.app.eassistant.entity.Device;
import com.bellatra.app.eassistant.ui.activity.SyncSingleDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    private List<Badge> badges;
    /**
     * Copies of every message the transmit Handler receives; copies are kept because a Message is
     * recycled once it has been handled.
     */
    private final List<Message> messages = new ArrayList<>();

    @Before
    public void setUp() {
        Badge.clear();
        badges = Badge.putTwoInRange();
    }

    @After
    public void closeDatabase() {
        // Reuses SingleSyncTest's DataProvider shutdown. That method touches no instance state, so
        // a new instance is enough.
        new SingleSyncTest().closeDatabase();
    }

    @Test
    public void listsEachAdvertisingBadgeOnceWithItsServiceData() {
        // Only this test builds an activity, so only it grants the scan and connect permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        SyncSingleDeviceActivity screen = Robolectric.buildActivity(SyncSingleDeviceActivity.class).setup().get();
        Badge.advertise();
        Badge.advertise();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:09"); // a name, no service data
        // ScanRecord.parseFromBytes is hidden API, so the record is built through reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, new byte[]{2, 1, 6, 4, 9, 'T', 'P', 'V'}));
        // The result goes to every callback registered with the LE scanner, the way a scan would
        // deliver it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(other, record, -60, 0));
        }
        ShadowLooper.idleMainLooper();

        ListView list = screen.findViewById(R.id.activity_sync_single_device_list);
        // Two rows remain: the extra device is left out, and two advertising rounds do not list a
        // badge twice.
        assertEquals(2, list.getAdapter().getCount());
        Device device = (Device) list.getAdapter().getItem(0);
        assertEquals("AA:BB:CC:DD:EE:01", device.mac);
        assertEquals("TPV", device.bluetoothName);
        // Battery, firmware version and screen size come from the badge's advertised service data,
        // not from the device name.
        assertEquals(80, device.battery);
        assertEquals(5.066f, device.version, 0.0001f);
        assertEquals(800, device.width);
        assertEquals(480, device.height);
    }

    @Test
    public void pictureIsTwoBitsAPixelNearestOfFourColours() {
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        // Only the first four pixels of the top row are set; all other pixels stay at 0.
        bitmap.setPixels(new int[]{Color.WHITE, 0xFFFFEE00, 0xFFDD1100, 0xFF202020}, 0, 4, 0, 0, 4, 1);
        byte[] data = SyncManager.toBadgePicture(bitmap);
        // Four pixels pack into one byte, so 384000 pixels give 96000 bytes.
        assertEquals(800 * 480 / 4, data.length);
        // The first pixel takes the highest bits: 00 01 10 11 reads as 0x1B.
        assertEquals(0x1B, data[0]); // white 0, yellow 1, red 2, black 3
        // Pixels 4 to 7 are left at 0, which maps to black (3) in all four slots, so the byte is
        // 0xFF.
        assertEquals((byte) 0xFF, data[1]);
    }

    /**
     * Builds a SyncManager for mac with a Handler that records messages, and optionally cancels it
     * first. It then transmits a blank 800 × 480 bitmap with null and false as the other
     * arguments. It returns transmit's code after running the posted messages.
     */
    private int transmit(String mac, boolean cancelFirst) {
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));
        SyncManager manager = SyncManager.newInstance(RuntimeEnvironment.getApplication(), 5.066f, mac, "TPV", handler);
        if (cancelFirst) {
            manager.cancel();
        }
        int result = manager.transmit(Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565), null, false);
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void transmitResults() {
        // Code 0 when badge 0 answers: side A is stored and side B untouched. The last message has
        // what 0, arg1 0 and the address as obj.
        assertEquals(0, transmit(badges.get(0).mac, false));
        assertNotNull(badges.get(0).sides[0]);
        assertNull(badges.get(0).sides[1]);
        Message last = messages.get(messages.size() - 1);
        assertEquals(0, last.what);
        assertEquals(0, last.arg1);
        assertEquals(badges.get(0).mac, last.obj);

        // Cancelling before transmit gives 5.
        assertEquals(5, transmit(badges.get(0).mac, true));
        badges.get(0).answers = false;
        // A badge that ignores the transfer gives 2.
        assertEquals(2, transmit(badges.get(0).mac, false));
        String silent = "AA:BB:CC:DD:EE:03";
        // No badge sits behind this address; its interceptor only connects the GATT.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(silent)).setGattConnectionInterceptor(gatt -> gatt.connect());
        assertEquals(3, transmit(silent, false)); // connects, offers no picture service
        // Badge 1 answers the connection, but its characteristic writes then report 133, which
        // gives 4.
        shadowOf(badges.get(1).device()).setGattConnectionInterceptor(gatt -> {
            badges.get(1).answer(gatt);
            shadowOf(gatt).setWriteCharacteristicResult(133);
        });
        assertEquals(4, transmit(badges.get(1).mac, false));
        // With the adapter off, transmit gives 1; this case comes last because nothing in the test
        // turns the adapter back on.
        BluetoothAdapter.getDefaultAdapter().disable();
        assertEquals(1, transmit(badges.get(0).mac, false));
    }
}
