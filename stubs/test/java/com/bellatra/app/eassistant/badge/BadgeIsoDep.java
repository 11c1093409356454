package com.bellatra.app.eassistant.badge;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * STAND-IN for the NFC side of an e-paper name badge, a device these machines lack: a Robolectric
 * shadow of IsoDep (use with @Config(shadows = BadgeIsoDep.class)) that records every APDU, answers
 * it (90 00 unless the responder says otherwise; null = the badge stops answering) and keeps the
 * pictures it was sent: 80 10 side 00 04 length starts a side, 80 20 chunk n data adds to it.
 */
@Implements(IsoDep.class)
public class BadgeIsoDep extends ShadowIsoDep {
    public static final List<byte[]> SENT = new ArrayList<>();
    public static final ByteArrayOutputStream[] SIDES = new ByteArrayOutputStream[2];
    public static Function<byte[], byte[]> responder = apdu -> new byte[]{(byte) 0x90, 0};
    private static int side;

    /**
     * A tag offering IsoDep, as a badge held to the phone shows itself.
     */
    public static Tag tag() {
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[]{3}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    public static void reset() {
        SENT.clear();
        SIDES[0] = null;
        SIDES[1] = null;
        responder = apdu -> new byte[]{(byte) 0x90, 0};
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        SENT.add(apdu.clone());
        byte[] answer = responder.apply(apdu);
        if (answer == null) throw new IOException("tag lost");
        if (apdu[1] == 0x10) {
            side = apdu[2];
            SIDES[side] = new ByteArrayOutputStream();
        } else if (apdu[1] == 0x20) {
            SIDES[side].write(apdu, 5, apdu[4] & 0xFF);
        }
        return answer;
    }

    /**
     * The picture a side holds, decoded from its 2-bit colour codes (white, yellow, red, black).
     */
    public static Bitmap picture(int side) {
        int[] colors = {Color.WHITE, Color.YELLOW, Color.RED, Color.BLACK};
        byte[] data = SIDES[side].toByteArray();
        int[] pixels = new int[data.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = colors[(data[i / 4] >> (6 - 2 * (i % 4))) & 3];
        }
        return Bitmap.createBitmap(pixels, 800, pixels.length / 800, Bitmap.Config.ARGB_8888);
    }
}
