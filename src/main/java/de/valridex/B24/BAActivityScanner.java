/*
 * Runs the camera behind a full-screen SurfaceView and feeds its frames to a barcode detector that
 * is limited to QR codes or to the linear media formats. The first detection is returned to the
 * caller. onCreate wires the detector, the camera source and the surface callback, and asks for
 * the camera permission when it is missing. The camera starts from surfaceCreated, or from the
 * permission result when the grant comes later. Detections arrive on the detector's thread, so the
 * result is set on the UI thread; the camera is stopped with the surface and released with the
 * activity.
 */
package de.valridex.B24;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Camera scanner: QR codes (scan mode 100) or media barcodes (scan mode 200). The first detected
 * code comes back as RESULT_OK with the Barcode under "Barcode" and "scanForCheckout" echoed.
 */
public class BAActivityScanner extends AppCompatActivity implements Detector.Processor<Barcode>, SurfaceHolder.Callback {

    private static final int CAMERA_REQUEST = 1002;
    /**
     * Barcode format constants are bit flags, so OR-ing them lets one detector accept any of these
     * nine linear formats.
     */
    private static final int MEDIA_BARCODE_FORMATS = Barcode.EAN_13 | Barcode.EAN_8 | Barcode.UPC_A | Barcode.UPC_E
            | Barcode.CODE_39 | Barcode.CODE_93 | Barcode.CODE_128 | Barcode.ITF | Barcode.CODABAR;

    private SurfaceView mSvCamera;
    private CameraSource mCameraSource;
    private boolean mScanForCheckout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSvCamera = new SurfaceView(this);
        setContentView(mSvCamera);

        // Without the extra the scanner falls back to QR mode; any other value, such as the media
        // scan mode 200, selects the linear formats.
        int scanMode = getIntent().getIntExtra(BAActivityRegister.ARegisterExtraScanMode, BAActivityRegister.ARegisterExtraValueScanModeQR);
        // Not used for scanning; it is only passed back in the result so the caller can tell a
        // checkout scan from a search.
        mScanForCheckout = getIntent().getBooleanExtra("scanForCheckout", false);

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(scanMode == BAActivityRegister.ARegisterExtraValueScanModeQR ? Barcode.QR_CODE : MEDIA_BARCODE_FORMATS)
                .build();
        barcodeDetector.setProcessor(this);
        mCameraSource = new CameraSource.Builder(this, barcodeDetector).build();
        mSvCamera.getHolder().addCallback(this);

        // When the permission is already granted nothing is requested and surfaceCreated starts
        // the camera; otherwise the grant result does.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releases the detector too
        mCameraSource.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as a denial and closes the scanner without setResult,
        // so the caller gets RESULT_CANCELED.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    private void startCamera() {
        // Checked again because surfaceCreated can call this before the permission is answered; in
        // that case the camera starts later from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            mCameraSource.start(mSvCamera.getHolder());
        } catch (IOException | RuntimeException ex) {
            Log.e("ActivityScanner", "Camera could not be started: \n" + ex);
            Toast.makeText(this, "Kamera konnte nicht gestartet werden.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        startCamera();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Pairs with the start in surfaceCreated, so the camera is not left running against a
        // destroyed surface.
        mCameraSource.stop();
    }

    /**
     * Called by the detector on its own thread for every frame.
     */
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        if (barcodes.size() == 0) {
            return;
        }

        // When one frame holds several codes, valueAt(0) takes the entry with the lowest key.
        final Barcode barcode = barcodes.valueAt(0);
        // Several frames can detect a code before finish takes effect; the isFinishing check lets
        // only the first queued result set the activity result.
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            Intent data = new Intent();
            data.putExtra("Barcode", barcode);
            data.putExtra("scanForCheckout", mScanForCheckout);
            setResult(RESULT_OK, data);
            finish();
        });
    }

    @Override
    public void release() {
    }
}
