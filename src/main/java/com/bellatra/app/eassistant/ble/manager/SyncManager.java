package com.bellatra.app.eassistant.ble.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

/**
 * Sends the two sides of a name card to one badge.
 */
public class SyncManager {
    public static final int WIDTH = 800;
    public static final int HEIGHT = 480;

    /**
     * The badge's four colours, in the order of their 2-bit codes.
     */
    private static final int[] COLORS = {Color.WHITE, Color.YELLOW, Color.RED, Color.BLACK};

    public static SyncManager newInstance(Context context, float version, String mac, String bluetoothName, Handler handler) {
        return new SyncManager();
    }

    /**
     * The badge's picture format: 800 x 480 pixels row by row, each the 2-bit code of the nearest of
     * white, yellow, red and black (0 to 3), four pixels a byte, the first in the high bits.
     */
    public static byte[] toBadgePicture(Bitmap bitmap) {
        byte[] data = new byte[WIDTH * HEIGHT / 4];
        int[] pixels = new int[WIDTH * HEIGHT];
        bitmap.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        for (int i = 0; i < pixels.length; i++) {
            data[i / 4] |= nearestColor(pixels[i]) << (6 - 2 * (i % 4));
        }
        return data;
    }

    private static int nearestColor(int pixel) {
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            int dr = Color.red(pixel) - Color.red(COLORS[i]);
            int dg = Color.green(pixel) - Color.green(COLORS[i]);
            int db = Color.blue(pixel) - Color.blue(COLORS[i]);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    public int transmit(Bitmap front, Bitmap back, boolean reportProgress) {
        return 1;
    }

    public void cancel() {
    }

    public void disconnectBle() {
    }
}
