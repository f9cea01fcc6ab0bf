/*
 * Runs a full-screen camera that counts down with a beep each second, takes one photo, saves it as
 * a JPEG and closes. The launching intent supplies the output path, delay in seconds, extra
 * rotation and an optional maximum size; with no extras, test defaults are used. onCreate opens a
 * camera, preferring a front-facing one, and adds a CamPreview surface. When the surface is sized,
 * CamPreview starts the preview and posts timerUpdateTask. That task reschedules itself each
 * second and finally calls takePicture with CamPreview as the JPEG callback. The camera, cameraID,
 * handler and counter fields are shared by these steps, and releaseCameraInstance resets them.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadano.pmmesat.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class CustomCamera extends Activity {

    /**
     * Degrees the saved photo is rotated by, from the "Rotation" extra; 0 when absent.
     */
    int post_rotate = 0;

    /**
     * Largest allowed side of the saved photo as decimal text; blank keeps the captured size,
     * otherwise it must parse as an integer.
     */
    String customSize = "";
    String outputFile = null;
    /**
     * Countdown length in seconds; getInt yields 0 when the extra is missing.
     */
    Integer shotdelay = null;

    private Camera camera = null;
    /**
     * Starts at 0, which makes the first setCameraInstance call search for a front camera; set to
     * -1 after release.
     */
    private int cameraID;

    CamPreview campreview;

    float scale;

    RelativeLayout preview;

    boolean timelapseRunning = false;
    Handler timerUpdateHandler;
    /**
     * Seconds counted so far; it is only ever incremented, so the countdown runs once per activity
     * instance.
     */
    int currentTime = 0;


    private final int PREVIEW_MAX_WIDTH = 640;
    private final int PICTURE_MAX_WIDTH = 1280;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preview_layout);

        Bundle extras = getIntent().getExtras();
        scale = getResources().getDisplayMetrics().density;

        //FOR TESTING
        if (extras == null) {
            outputFile = Environment.getExternalStorageDirectory() + "/MakeApp/images/camtest.jpg";
            shotdelay = 2;
        }

        else {
            outputFile = extras.get("outputFile").toString();
            shotdelay = extras.getInt("shotDelay");
            post_rotate = extras.getInt("Rotation");

            customSize = extras.getString("CustomSize");
        }

        setCameraInstance();
        // If no camera could be opened at all, the activity closes before any layout is set up.
        if (camera == null) {
            finish();
            return;
        }

        // The container is sized to the camera's preview width in pixels so the surface matches
        // the preview frames.
        int cameraWidth = camera.getParameters().getPreviewSize().width;

        campreview= new CamPreview(this);
        preview = findViewById(R.id.camPreview);

        FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams)preview.getLayoutParams();

        //SET LAYOUT WIDTH
        previewParams.width = cameraWidth;
        preview.setLayoutParams(previewParams);
        preview.addView(campreview);

    }



    /**
     * With a non-negative cameraID it opens the first front-facing camera that opens without
     * error; otherwise it tries the stored ID. If both fail it falls back to Camera.open() and
     * records ID 0. It returns false only when that fallback fails, and callers check camera for
     * null instead.
     */
    private boolean setCameraInstance() {
        boolean ret = true;

        if (cameraID >= 0) {

            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cmrInfo = new Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cmrInfo);
                if (cmrInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        camera = Camera.open(i);     //create instance of camera
                        cameraID = i;
                        break;
                    } catch (RuntimeException e) {
                    }
                }
            }
        } else {
            try { camera = Camera.open(cameraID); } catch (RuntimeException e) {}
        }


        if ( camera == null ) {
            try{
                camera = Camera.open();
                cameraID = 0;
            } // attempt to get a Camera instance
            catch (RuntimeException e){
                ret = false;
            }
        }

        return ret;
    }



    private void updateCameraDisplayOrientation() {
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0:   degrees = 0;     break;
            case Surface.ROTATION_90:  degrees = 90;    break;
            case Surface.ROTATION_180: degrees = 180;   break;
            case Surface.ROTATION_270: degrees = 270;   break;
        }
        int cameraRotationOffset = 0;

        Camera.CameraInfo cmrInfo  = new Camera.CameraInfo();
          Camera.getCameraInfo(cameraID, cmrInfo);

        if (cmrInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera with orientation 270 on a display rotated 90 gives (360 -
            // 360 % 360) % 360 = 0; a back camera with orientation 90 at rotation 0 gives (90 - 0
            // + 360) % 360 = 90.
            cameraRotationOffset = (360 - (cmrInfo.orientation + degrees) % 360) % 360;
        } else {
            cameraRotationOffset = (cmrInfo.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(cameraRotationOffset);
    }


    private void releaseCameraInstance() {
        // The null check makes repeat calls no-ops, which matters because onPictureTaken and
        // surfaceDestroyed can both release.
        if (camera != null) {
            try {
                camera.stopPreview();
            }
            catch(Exception e) {

            }
            // Failures in stopPreview are ignored so the callback is still cleared and the camera
            // still released.
            camera.setPreviewCallback(null);
            camera.release();        // release the camera for other applications
            camera = null;
            cameraID = -1;
            if (timerUpdateHandler != null) {
                // Removing the pending task stops a later beep or takePicture on a released
                // camera.
                timerUpdateHandler.removeCallbacks(timerUpdateTask);
            }
            timerUpdateHandler = null;
        }
    }

    private synchronized void stopCameraPreview()
    {


        timelapseRunning = false;
        releaseCameraInstance();
    }


    private class CamPreview extends SurfaceView implements  SurfaceHolder.Callback, Camera.PictureCallback  {
        private byte[] previewBuffer;

        private SurfaceHolder surfaceHolder;

        public CamPreview(Context context) {
            super(context);
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
        }


        /**
         * Scales so the longer side equals MAX_WIDTH while keeping the aspect ratio. For example,
         * 1600x1200 with limit 800 gives ratio 1.333, so 800x600. A square image takes the else
         * branch and becomes MAX_WIDTH on both sides. Images already within the limit are returned
         * unchanged.
         */
        public Bitmap getResizedBitmap(Bitmap bm, int MAX_WIDTH) {
            int MAX_HEIGHT = MAX_WIDTH;
            int width = bm.getWidth();
            int height = bm.getHeight();
            float ratio = (float)width / height;

            if ((width > MAX_WIDTH) || (height > MAX_HEIGHT)) {

                if (ratio > 1.0f) {
                    width = MAX_WIDTH;
                    height = (int) (width / ratio);
                }
                else {
                    height = MAX_HEIGHT;
                    width = (int) (height * ratio);
                }

                bm = Bitmap.createScaledBitmap(bm, width, height, true);

            }

            return bm;
         }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The camera is released first; the JPEG bytes are already in data.
            stopCameraPreview();
            Bitmap savedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Matrix matrix = new Matrix();
            matrix.postRotate(post_rotate);

            if (customSize.trim().length() > 0)
            {
                savedBitmap = getResizedBitmap(savedBitmap, Integer.valueOf(customSize));
            }

            Log.w("message", "message rotate:" + post_rotate);
            // Rotation is applied after resizing, so the size limit holds for the rotated image
            // too.
            savedBitmap = Bitmap.createBitmap(savedBitmap, 0, 0, savedBitmap.getWidth(), savedBitmap.getHeight(), matrix, false );

            try {
                // Strips a "file:" prefix so a file URI string works as a path, e.g.
                // "file:/sdcard/x.jpg" becomes "/sdcard/x.jpg".
                String fname_noprefix = outputFile.replace("file:", "");
                FileOutputStream out = new FileOutputStream(fname_noprefix);
                savedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                // RESULT_OK is set only after the file is written; on an IOException the activity
                // finishes without setting a result.
                setResult(RESULT_OK);

                stopCameraPreview();

                finish();
            } catch (IOException e) {
                e.printStackTrace();
                finish();
            }
        }



        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            setupCamera(height, width);

            try {
                // The display must be attached before startPreview, and the countdown is posted
                // only once the preview is running; any failure here closes the activity.
                camera.setPreviewDisplay(holder);

                updateCameraDisplayOrientation();
                camera.startPreview();
                timelapseRunning = true;
                timerUpdateHandler = new Handler();
                timerUpdateHandler.post(timerUpdateTask);
            } catch (Exception e) {
                finish();
                return;
            }

            // The picture size is read only for logging.
            int currentcamwidth = camera.getParameters().getPictureSize().width;
            int currentcamheight = camera.getParameters().getPictureSize().height;
            Log.w("message", "camera message:" + currentcamwidth + ":" + currentcamheight);
        }

        /* Set camera parameters etc */
        private void setupCamera(int width, int height) {
            // Does nothing without an open camera; otherwise it sets NV21 preview frames and JPEG
            // pictures, then registers the preview callback.
            Log.w("message", "rotate: s");
            if (camera == null) {
                 return;
            }
            Camera.Parameters params = camera.getParameters();

            params.setPreviewFormat(ImageFormat.NV21);
            params.setPictureFormat(ImageFormat.JPEG);

            camera.setParameters(params);

            try {
                setCameraCallback();
            } catch (IOException ignored) {
            }
        }

        private void setCameraCallback() throws IOException {

            // re-queue the same buffer after every preview frame
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {

                public void onPreviewFrame(byte[] data, Camera camera) {
                    camera.addCallbackBuffer(previewBuffer);
                }
            });

        }


        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // back after the activity stopped: open the camera again as onCreate did
            if (camera == null) {
                // Resetting to 0 makes setCameraInstance search for a front camera again.
                cameraID = 0;
                setCameraInstance();
            }
        }

        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            // Releasing here also cancels the countdown, since releaseCameraInstance removes the
            // pending task.
            releaseCameraInstance();

        }
    }

    /**
     * Each run plays a 200 ms tone at full notification volume, then either counts up and
     * reschedules itself one second later or takes the picture. For example, with shotdelay 2 the
     * counter shows 1, 2, 3 over three runs, and the fourth run (currentTime 3 == 2 + 1) takes the
     * shot without rescheduling.
     */
    private Runnable  timerUpdateTask = new Runnable(){
        public void run() {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneG.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);

            final TextView counter = findViewById(R.id.tvcounter);

            if (currentTime <= shotdelay) {
                currentTime++;

                timerUpdateHandler.postDelayed(timerUpdateTask, 1000);
                counter.setText(String.valueOf(currentTime));
            }
            else if (currentTime == shotdelay + 1)
            {
                Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
                    public void onShutter() {
                    }
                };

                 // CamPreview is the JPEG callback, so the picture ends up in onPictureTaken; no
                 // raw callback is used and the shutter callback does nothing.
                 camera.takePicture(shutterCallback, null, campreview);
                timelapseRunning = false;
            }
            }
    };

}
