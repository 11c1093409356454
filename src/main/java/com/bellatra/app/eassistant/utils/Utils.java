/*
 * Helper routines for an Android app. The main one renders a template onto a canvas: it stretches
 * a background bitmap, then scales text labels and a QR code from an 800-unit-wide design space to
 * the target width, and can outline one selected element. updateTemplateThumbnail feeds
 * drawTemplate an 800x480 bitmap for an ImageView. drawTemplate gets its images from
 * loadTemplateBackground and from createQrcodeBitmap, which uses ZXing and trims the white border
 * through deleteWhiteMargin. The remaining methods are small independent helpers for time
 * formatting, locales, hex logging, keyboard hiding, content-provider name checks, barcode-to-MAC
 * conversion, resource lookup and range tests.
 */
package com.bellatra.app.eassistant.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.IBinder;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateBackground;
import com.bellatra.app.eassistant.entity.TemplateLabel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class Utils {

    public static final int GROUP_MEMBER_NUMBER_MAX = 100;

    /**
     * Indexed by label.textColor, so valid colour codes are 0 to 3 (white, yellow, red, black).
     */
    private static final int[] COLOR = {Color.WHITE, Color.YELLOW, Color.RED, Color.BLACK};

    /**
     * Indexed by label.textFont, so a label's font code must be 0 to 9.
     */
    private static final int[] TEXTFONT = {R.font.hlhs, R.font.syst, R.font.syht, R.font.sjhk, R.font.yffyt,
            R.font.fzht, R.font.fzbs, R.font.fzss, R.font.fzkt, R.font.fzfs};


    /**
     * Produces text such as "2000-01-31 09:05", in the default time zone.
     */
    private static final DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private static final Rect sRect = new Rect();

    private static final RectF sRectF = new RectF();

    /**
     * Shared by every drawTemplate call made with threadSafe false, so colour, typeface and
     * alignment set by one call carry over into the next.
     */
    private static final Paint sPaint = new Paint();

    static {
        sPaint.setAntiAlias(true);

    }

    /**
     * Takes milliseconds since the epoch, as with System.currentTimeMillis().
     */
    public static String formatTime(long timestamp) {
        return sDateFormat.format(new Date(timestamp));
    }


    /**
     * An align of 1 centres the text, 2 aligns it to the opposite edge, and any other value keeps
     * normal alignment. StaticLayout wraps the text to width pixels starting at (x, y).
     */
    private static void drawTextMultiline(Canvas canvas, TextPaint paint, String text, int x, int y, int width, int align) {
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        if (align == 1) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (align == 2) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }

        canvas.translate(x, y);
        StaticLayout staticLayout = new StaticLayout(text, paint, width, alignment,
                1.0F, 0.0F, true);
        staticLayout.draw(canvas);
    }

    public static void updateTemplateThumbnail(Context context, Template template, ImageView imageView) {
        // The width of 800 makes the scale factor in drawTemplate exactly 1. The index -1 draws no
        // outline, and false reuses the shared drawing objects.
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565);
        drawTemplate(context, template, new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight(), -1, false);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Returns a square black-on-white bitmap. Because the quiet zone is trimmed, the bitmap is
     * usually smaller than size. Returns null if encoding fails.
     */
    public static Bitmap createQrcodeBitmap(String url, int size) {
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // UTF-8 is declared as the hint so that non-ASCII text is encoded correctly inside the
            // QR symbol.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(new String(url.getBytes("UTF-8")), BarcodeFormat.QR_CODE, size, size, hints);
            matrix = deleteWhiteMargin(matrix);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Each set module becomes opaque black (0xff000000) and each clear one
                        // opaque white, stored row by row at index y * width + x.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用RGB_565
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    //去邊框
    private static BitMatrix deleteWhiteMargin(BitMatrix matrix) {
        // ZXing returns {left, top, width, height} of the smallest box holding every set module.
        // The copy below shifts that box to the origin.
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2];
        int resHeight = rec[3];
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }

    /**
     * When threadSafe is false, the shared static Rect, RectF and Paint are reused, so such calls
     * must not overlap or run on several threads. Passing threadSafe as true gives each call its
     * own objects.
     */
    public static void drawTemplate(Context context, Template template, Canvas canvas, int width, int height, int selectedIndex, boolean threadSafe) {
        Rect rect;
        RectF rectF;
        Paint paint;
        if (threadSafe) {
            rect = new Rect();
            rectF = new RectF();
            paint = new Paint();
        } else {
            rect = sRect;
            rectF = sRectF;
            paint = sPaint;
        }

        // The whole background image is stretched to fill width x height, without keeping its
        // aspect ratio.
        Bitmap bitmap = loadTemplateBackground(context, template.backgroundId, template.backgroundType);
        if (bitmap != null) {
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            rectF.set(0, 0, width, height);
            canvas.drawBitmap(bitmap, rect, rectF, paint);
        }

        // Design coordinates assume an 800-wide canvas. For width 400, sx is 0.5, and positions,
        // sizes and text all scale by the same factor vertically too.
        float sx = width * 1f / 800;
        if (template.labels != null) {
            for (int i = 0; i < template.labels.size(); ++i) {
                TemplateLabel label = template.labels.get(i);
                // Example: textSize 2 at sx 1 gives (2 + 2) * 20 * 1 * 0.9 = 72 px.
                paint.setTextSize((label.textSize + 2) * 20 * sx * 0.90f);
                paint.setTypeface(context.getResources().getFont(TEXTFONT[label.textFont]));
                // The label box is the design position plus its offset, scaled by sx. Extra width
                // comes from offsetSize.
                rect.left = (int) ((label.x + label.offsetX) * sx);
                rect.top = (int) ((label.y + label.offsetY) * sx);
                rect.right = (int) (rect.left + (label.width + label.offsetSize) * sx);
                rect.bottom = (int) (rect.top + label.height * sx);

                Paint.FontMetricsInt fontmetricsInt = paint.getFontMetricsInt();
                // Centres the text vertically. Example: top 100, box height 60, ascent -56,
                // descent 14 gives 100 + (60 - 70) / 2 + 56 = 151.
                int baseline = rect.top + (rect.height() - (fontmetricsInt.descent - fontmetricsInt.ascent)) / 2 - fontmetricsInt.ascent;
                int x;
                // textAlign 0 anchors the text at the left edge, 1 at the centre, and any other
                // value at the right edge.
                if (label.textAlign == 0) {
                    paint.setTextAlign(Paint.Align.LEFT);
                    x = rect.left;
                } else if (label.textAlign == 1) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    x = rect.centerX();
                } else {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    x = rect.right;
                }

                //防止文字最后一个字显示不全
                rect.bottom = rect.bottom + 10;
                // The clip rectangle keeps text from spilling outside its label box.
                rectF.set(rect.left, rect.top, rect.right, rect.bottom);
                Path path = new Path();
                path.addRect(rectF, Path.Direction.CCW);

                paint.setAntiAlias(true);
                paint.setColor(COLOR[label.textColor]);

                // save and restore limit the clip to this label, so later labels and the QR code
                // are not clipped.
                canvas.save();
                canvas.clipPath(path);
                // With hasAlias set, only a non-empty alias is drawn. Otherwise the alias wins,
                // then the name, then the string resource named by nameResId.
                if (label.hasAlias) {
                    if (!TextUtils.isEmpty(label.alias)) {
                        canvas.drawText(label.alias, x, baseline, paint);
                    }
                } else {
                    if (TextUtils.isEmpty(label.alias)) {
                        if (TextUtils.isEmpty(label.name)) {
                            canvas.drawText(getResourceString(context, label.nameResId), x, baseline, paint);
                        } else {
                            canvas.drawText(label.name, x, baseline, paint);
                        }
                    } else {
                        canvas.drawText(label.alias, x, baseline, paint);
                    }
                }
                canvas.restore();
            }

            // The outline is drawn after all labels so that no label text can cover it.
            if (selectedIndex >= 0 && selectedIndex < template.labels.size()) {
                TemplateLabel label = template.labels.get(selectedIndex);
                rect.left = (int) ((label.x + label.offsetX) * sx);
                rect.top = (int) ((label.y + label.offsetY) * sx);
                rect.right = (int) (rect.left + (label.width + label.offsetSize) * sx);
                rect.bottom = (int) (rect.top + label.height * sx);

                paint.setColor(Color.GREEN);
                canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);
                canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
                canvas.drawLine(rect.right, rect.bottom, rect.left, rect.bottom, paint);
                canvas.drawLine(rect.left, rect.bottom, rect.left, rect.top, paint);
            }
        }

        // The QR code is drawn last, on top of the background and the labels.
        if (template.qrcode != null) {
            rectF.left = (int) ((template.qrcode.x + template.qrcode.offsetX) * sx);
            rectF.top = (int) ((template.qrcode.y + template.qrcode.offsetY) * sx);
            rectF.right = (int) (rectF.left + template.qrcode.width * sx);
            rectF.bottom = (int) (rectF.top + template.qrcode.height * sx);

            //內容為空時使用預設文字"https"
            if (TextUtils.isEmpty(template.qrcode.text)) {
                // The default is written back into the template, so the change persists beyond
                // this draw.
                template.qrcode.text = "https";
            }

            // The generated bitmap is cached on the template, so a later change to qrcode.text
            // only shows once bitmap is set back to null.
            if (template.qrcode.bitmap == null) {
                template.qrcode.bitmap = createQrcodeBitmap(template.qrcode.text, 150);
            }
            if (template.qrcode.bitmap != null) {
                rect.set(0, 0, template.qrcode.bitmap.getWidth(), template.qrcode.bitmap.getHeight());
                canvas.drawBitmap(template.qrcode.bitmap, rect, rectF, paint);
            }

            // An index equal to the label count selects the QR code, which is outlined with the
            // paint's current colour.
            if (selectedIndex == template.labels.size()) {
                canvas.drawLine(rectF.left, rectF.top, rectF.right, rectF.top, paint);
                canvas.drawLine(rectF.right, rectF.top, rectF.right, rectF.bottom, paint);
                canvas.drawLine(rectF.right, rectF.bottom, rectF.left, rectF.bottom, paint);
                canvas.drawLine(rectF.left, rectF.bottom, rectF.left, rectF.top, paint);
            }
        }
    }

    /**
     * An id of 0 means no background. Type 1 reads a bundled PNG from assets, while any other type
     * reads a JPEG from the app's files directory. A missing asset or an undecodable file yields
     * null.
     */
    public static Bitmap loadTemplateBackground(Context context, long id, int type) {
        if (id == 0)
            return null;
        try {
            if (type == 1) {
                try (InputStream stream = context.getAssets().open(String.format(Locale.getDefault(), "bg/bg%d.png", id))) {
                    return BitmapFactory.decodeStream(stream);
                }
            } else {
                return BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath() + String.format("/bg/bg%d.jpg", id));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getBackgroundPath(Context context, TemplateBackground background) {
        // Only backgrounds stored in the files directory have a path. Type 1, the bundled assets,
        // gets an empty string.
        if (background.type != 1) {
            return String.format("%s/bg/bg%d.jpg", context.getFilesDir().getAbsolutePath(), background.id);
        }
        return "";
    }

    /**
     * Requires an exact match: any code other than "zh_CN" or "zh_TW" gives English, and a null
     * code throws NullPointerException.
     */
    public static final Locale getLocale(String code) {
        if (code.equals("zh_CN")) {
            return Locale.CHINA;
        } else if (code.equals("zh_TW")) {
            return Locale.TAIWAN;
        }
        return Locale.ENGLISH;
    }

    public static void printByteArray(String title, byte[] data) {
        if (data != null) {
            StringBuffer buffer = new StringBuffer();
            for (byte b : data) {
                buffer.append("0x");
                // Masking with 0xff prevents sign extension, so (byte) -1 prints as 0xff and not
                // 0xffffffff. Values are not zero-padded, so 10 prints as 0xa.
                buffer.append(Integer.toHexString(b & 0xff));
                buffer.append(",");
            }
            Log.d("hexdump", title + buffer.append(" length=").append(data.length).toString());
        }
    }

    public static void hideKeyboard(Context context, IBinder token) {
        // A null window token does nothing.
        if (token != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static boolean checkDatabaseNameExists(Context context, String tableName, String name) {
        return checkDatabaseNameExists(context, tableName, name, 0);
    }

    /**
     * A positive ignoreId excludes the row with that id from the search. Zero or below checks
     * every row in the table.
     */
    public static boolean checkDatabaseNameExists(Context context, String tableName, String name, long ignoreId) {
        boolean exists = false;

        Cursor cursor;
        if (ignoreId > 0) {
            cursor = context.getContentResolver().query(UriFactory.buildUri(tableName), null, "name=? and id<>?",
                    new String[]{name, String.valueOf(ignoreId)}, null);
        } else {
            cursor = context.getContentResolver().query(UriFactory.buildUri(tableName), null, "name=?",
                    new String[]{name}, null);
        }
        if (cursor != null) {
            // moveToFirst is true when at least one row matched. A null cursor counts as no match.
            exists = cursor.moveToFirst();
            cursor.close();
        }
        return exists;
    }

    public static boolean isValidBarcode(String code) {
        // Accepts exactly 12 hexadecimal characters in either case. A null code throws.
        code = code.toUpperCase();
        return code.matches("([A-F0-9]){12}");
    }

    public static String barcodeToMac(String barcode) {
        // The pairs are taken from the original string, so "a1b2c3d4e5f6" becomes
        // "a1:b2:c3:d4:e5:f6". Invalid or null input gives null.
        if (barcode != null && isValidBarcode(barcode)) {
            return TextUtils.join(":", new String[]{barcode.substring(0, 2), barcode.substring(2, 4), barcode.substring(4, 6)
                    , barcode.substring(6, 8), barcode.substring(8, 10), barcode.substring(10)});
        }
        return null;
    }

    public static final String getResourceString(Context context, String name) {
        // Looks the string up by resource name. An unknown name yields id 0, for which getString
        // throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /**
     * Both bounds are inclusive, so between(3, 3, 5) is true.
     */
    public static boolean between(float value, float min, float max) {
        if (value >= min && value <= max) {
            return true;
        }
        return false;
    }

    /**
     * Clamps value into [min, max]. For example, middle(7, 0, 5) returns 5 and middle(-1, 0, 5)
     * returns 0.
     */
    public static float middle(float value, float min, float max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }

        return value;
    }
}
