/*
 * Runs a camera preview on a SurfaceView and decodes frames with ZXing's QR reader one at a time.
 * The frame callback is one-shot and is re-armed only after a frame gives no badge code. The
 * camera is opened on resume once permission is granted and released on pause. The surface
 * callbacks start or stop the preview, whichever of camera and surface became ready first. mCamera
 * being null is the shared sign that no camera is held.
 */
package com.bellatra.app.eassistant.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.ui.activity.BaseActivity;
import com.bellatra.app.eassistant.utils.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a badge's QR code with the camera. A code of 12 hex digits returns RESULT_OK with "mac",
 * the badge's address; another code is refused with a toast and scanning goes on.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Matched in onRequestPermissionsResult to tell this request's answer from any other.
     */
    private static final int REQUEST_CODE_CAMERA = 1;

    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    /**
     * The last refused code, so that a code held in view is refused once, not on every frame.
     */
    private String mRefusedCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setToolbar(R.id.activity_capture_title, true);
        setTitle(R.string.capture_title);
        mHolder = ((SurfaceView) findViewById(R.id.activity_capture_preview)).getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a permission withdrawn while the screen was away is asked
        // for again.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
        } else {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to other request codes are left to the superclass.
        if (requestCode != REQUEST_CODE_CAMERA) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // A denial, or an empty result from a cancelled request, closes the screen because
            // nothing can be scanned.
            finish();
        }
    }

    private void openCamera() {
        // Keeps a held camera from being opened twice when both onResume and a permission grant
        // call in.
        if (mCamera != null) return;
        try {
            // Camera.open returns null when there is no back-facing camera and throws when the
            // camera can't be opened. Both cases reach the null branch below.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            showToast(R.string.capture_no_camera);
            finish();
            return;
        }
        // Turns the shown preview 90 degrees for portrait; the frame bytes given to onPreviewFrame
        // are not rotated.
        mCamera.setDisplayOrientation(90);
        // Arms a single frame callback; onPreviewFrame re-arms it, so frames are decoded strictly
        // one after another.
        mCamera.setOneShotPreviewCallback(this);
        // If the surface isn't ready yet, surfaceCreated starts the preview later.
        if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A failed preview only shows a toast; the camera stays held and the screen stays
            // open.
            showToast(R.string.capture_no_camera);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Disarming first keeps a frame from being delivered for a camera about to be
            // released.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Null tells openCamera, the surface callbacks and onPreviewFrame that no camera is
            // held.
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Covers the order where the camera opened before the surface existed.
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        if (mCamera != null) {
            // The preview stops with its surface; the camera itself stays held until onPause
            // releases it.
            mCamera.stopPreview();
        }
    }

    /**
     * Decodes one NV21 preview frame, then asks for the next unless a badge code was found.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame delivered after releaseCamera is dropped.
        if (mCamera == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        String code = null;
        try {
            // Uses the frame's leading luminance plane at full size, with no crop and no
            // mirroring. NV21 stores this plane first, as width*height bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            code = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException | IllegalArgumentException e) {
            // No code in this frame
        } finally {
            // Runs after both a hit and a miss, so no decoder state carries into the next frame.
            mReader.reset();
        }
        // Only a code passing Utils.isValidBarcode ends the scan. The result carries the MAC
        // address converted from the code.
        if (code != null && Utils.isValidBarcode(code)) {
            setResult(RESULT_OK, new Intent().putExtra("mac", Utils.barcodeToMac(code)));
            finish();
            return;
        }
        // The same refused code held in view toasts once. A different code replaces mRefusedCode,
        // so switching between two bad codes toasts each time.
        if (code != null && !code.equals(mRefusedCode)) {
            mRefusedCode = code;
            showToast(getString(R.string.capture_invalid_code, code));
        }
        // Without re-arming, scanning would stop after this frame.
        camera.setOneShotPreviewCallback(this);
    }
}
