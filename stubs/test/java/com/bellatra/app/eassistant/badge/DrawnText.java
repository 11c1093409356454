package com.bellatra.app.eassistant.badge;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the ink of the pictures sent to a badge: Robolectric's default (legacy) Canvas sets
 * no pixels, so the pictures a badge receives can't show their texts. This Canvas shadow keeps each
 * text drawn off the main thread (where the pictures to send are drawn) so tests can read what a
 * sent picture holds. Use with @Config(shadows = DrawnText.class).
 */
@Implements(Canvas.class)
public class DrawnText extends ShadowLegacyCanvas {
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void drawText(String text, float x, float y, Paint paint) {
        super.drawText(text, x, y, paint);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SENT.add(text);
        }
    }
}
