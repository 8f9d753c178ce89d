/*
 * The camera is opened in onResume and released in onPause, while the preview surface arrives
 * separately through the SurfaceHolder callbacks. startPreview is called from both sides and
 * starts the preview only once both the camera and the holder exist. previewOn records whether the
 * preview is running and gates the capture button. A tap takes one JPEG through
 * Camera.takePicture, whose callback writes the bytes to a new image file and ends the screen with
 * the result.
 */
package com.cyletix.vula.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.cyletix.vula.R;
import com.cyletix.vula.main.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Takes a photo with the camera light on. The JPEG is written to the app's images folder and its
 * path returned under EXTRA_IMAGE_PATH with RESULT_OK. Back, or a camera that cannot be used,
 * returns RESULT_CANCELED.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    private Camera camera;
    private SurfaceHolder previewHolder;
    private boolean previewOn;
    private Button captureButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        SurfaceView surfaceView = findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        captureButton = findViewById(R.id.capture_button);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the camera cannot be opened, for example because it is in use, the screen ends at
        // once with RESULT_CANCELED instead of showing an empty preview.
        if (!openCamera()) {
            finishCancelled();
            return;
        }
        // Does nothing yet if the surface does not exist; surfaceCreated starts the preview later.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nulling the camera lets startPreview see it as closed, and the next onResume opens it
        // again.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            previewOn = false;
        }
    }

    /**
     * Opens the back camera, turns it to the screen's rotation (for the preview and the JPEG) and
     * switches the torch on where the camera has one.
     */
    private boolean openCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = 0;
            // Takes the first back-facing camera. If there is none, cameraId stays 0 and the first
            // camera is used.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            // Read again for the chosen id, because after a loop with no match info holds the last
            // camera checked, not camera 0.
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);

            // getRotation gives 0 to 3 quarter turns, so this is 0, 90, 180 or 270 degrees.
            int screenDegrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Example: a sensor mounted at 90 with the screen at rotation 0 gives (90 - 0 + 360) %
            // 360 = 90, and with the screen at 90 it gives 0. Adding 360 keeps the remainder from
            // going negative.
            int rotation = (info.orientation - screenDegrees + 360) % 360;
            camera.setDisplayOrientation(rotation);

            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(rotation);
            List<String> flashModes = parameters.getSupportedFlashModes();
            // The torch is requested only when it is listed as supported, so a device without one
            // still takes pictures, just without the light.
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(parameters);
            return true;
        } catch (RuntimeException e) {
            // Whatever step failed after Camera.open, the camera is released here so it is not
            // left held.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            return false;
        }
    }

    /**
     * Runs once both the camera and the preview surface exist, whichever comes last.
     */
    private void startPreview() {
        if (previewOn || camera == null || previewHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(previewHolder);
            camera.startPreview();
            previewOn = true;
        } catch (IOException e) {
            finishCancelled();
        }
    }

    private void takePicture() {
        // Taps are ignored while no preview is running, since takePicture needs a started preview.
        if (!previewOn) {
            return;
        }
        // Disabled so a second tap cannot take another picture while this one is saved.
        captureButton.setEnabled(false);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera takenBy) {
                File imageFile = ImageUtils.createImageFile();
                // With no file to write to, the screen cancels instead of returning a path.
                if (imageFile == null) {
                    finishCancelled();
                    return;
                }
                // The stream is closed on both success and failure, and a write failure cancels.
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    out.write(data);
                } catch (IOException e) {
                    finishCancelled();
                    return;
                }
                Intent result = new Intent();
                result.putExtra(EXTRA_IMAGE_PATH, imageFile.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    private void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        previewHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface the preview drew to is gone, so the preview stops. The camera stays open
        // until onPause, and a new surface restarts the preview through surfaceCreated.
        previewHolder = null;
        if (camera != null) {
            camera.stopPreview();
            previewOn = false;
        }
    }
}
