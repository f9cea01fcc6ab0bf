package com.quadano.makeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.PlayBillingStandIn;
import com.quadano.pmmesat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command: runs the app under Robolectric as a user would, then takes each line of the
 * file named by -Dmessages: a page message (JSON), which the current form sends as its JavaScript
 * would, or "tap NAME", a tap on the view of that id in the front activity. After each it prints
 * the answer, any activity started, and what the screen shows. Robolectric has no JavaScript,
 * camera or Play Store: this class plays those parts (page loads, the device's camera and its
 * picture, the billing service bound), and the system's part of following the app's own
 * activities and handing their results back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The core.js calls that a script run on a form makes: sendToServer({...}) or addFromTemplate({...}). */
    private static final Pattern PAGE_CALL = Pattern.compile("sendToServer\\((\\{.*\\})\\)|addFromTemplate\\((\\{.*\\})\\)");
    /**
     * loaded holds forms whose page load has been played, so each form loads once per launch.
     * scripts holds the last script seen per form.
     */
    private static final Set<WvCustom> loaded = new HashSet<WvCustom>();
    private static final HashMap<WvCustom, String> scripts = new HashMap<WvCustom, String>();
    /**
     * Single-threaded, so waiting on an empty task in settle waits for every AsyncTask queued
     * before it.
     */
    private static ExecutorService background;
    private static Toast lastToast;
    private static ShadowActivity.IntentForResult followed;
    private static final HashMap<DataSource, String> soundNames = new HashMap<DataSource, String>();
    public static final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
    public static Activity front;
    /** Google Play's billing service as bound on the device; the start command never sets it paid. */
    public static PlayBillingStandIn billing;

    /** The device's camera: its picture is a real JPEG (Robolectric's is empty). */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        public static byte[] picture;
        /** Set by a test: another app holds the camera, so opening it fails as on a device. */
        public static boolean busy;

        @Implementation
        protected static Camera open() {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, and it receives the blue 64x48 picture. shutter
            // and raw are never called.
            jpeg.onPictureTaken(picture, null);
        }
    }

    /** Launches Splash, grants storage at its prompt and follows it into PageHolder. */
    public static PageHolder launch() {
        // Static state is reset so each launch starts clean.
        loaded.clear();
        scripts.clear();
        lastToast = null;
        background = Executors.newSingleThreadExecutor();
        // AsyncTasks run on the single thread, which settle can wait for.
        ShadowPausedAsyncTask.overrideExecutor(background);
        billing = new PlayBillingStandIn();
        // A bindService call for this intent reaches billing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("358240051111110");
        Camera.CameraInfo back = new Camera.CameraInfo();
        // One back camera is registered, at index 0.
        ShadowCamera.addCameraInfo(0, back);
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        DeviceCamera.picture = jpeg.toByteArray();
        DeviceCamera.busy = false;

        sounds.clear();
        for (String name : new String[]{"click", "ding", "error2"}) {
            DataSource ds = DataSource.toDataSource("android.resource://com.quadano.pmmesat/"
                    + RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "raw", "com.quadano.pmmesat"));
            // Each sound is 200 ms long and prepares with no delay, so playback never fails for
            // lack of media.
            ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(200, 0));
            soundNames.put(ds, name);
        }
        // Every MediaPlayer the app creates is recorded, so screen can print the sounds played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowActivity.PermissionsRequest ask = shadowOf(splash).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        // An all-zero array means PERMISSION_GRANTED, which is 0, for every permission asked.
        splash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Any other activities Splash started are skipped. If none of them is PageHolder, this
        // throws NullPointerException.
        while (!next.getComponent().getClassName().equals(PageHolder.class.getName())) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        shadowOf(splash).clearNextStartedActivities();
        PageHolder ph = Robolectric.buildActivity(PageHolder.class, next).setup().get();
        front = ph;
        settle(ph);
        return ph;
    }

    /**
     * Waits for the app's background work, then plays the page engine: each new form's page loads,
     * and a script that the Java side ran on a form calls sendToServer as core.js would.
     */
    public static void settle(PageHolder ph) {
        try {
            // Waiting on an empty task means all earlier background work has finished.
            background.submit(() -> { }).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // This runs the main-looper work that those tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
        for (WvCustom wv : ph.guidCollections.toArray(new WvCustom[0])) {
            // add returns false for a form already loaded, so each page load is played once.
            if (loaded.add(wv)) {
                shadowOf(wv).getWebViewClient().onPageStarted(wv, "file:///android_asset/", null);
                shadowOf(wv).getWebViewClient().onPageFinished(wv, "file:///android_asset/");
            }
        }
        for (WvCustom wv : loaded.toArray(new WvCustom[0])) {
            String js = shadowOf(wv).getLastLoadedUrl();
            // put returns the previous script, so a script is replayed only when it differs from
            // the last one seen for that form.
            if (js != null && !js.equals(scripts.put(wv, js))) {
                // The match is greedy: the JSON runs to the last "})" in the script.
                Matcher m = PAGE_CALL.matcher(js);
                if (m.find()) {
                    // addFromTemplate's argument carries no method, so one is put at the front.
                    // sendToServer's argument is sent as it stands.
                    String msg = m.group(1) != null ? m.group(1) : m.group(2).replaceFirst("\\{", "{method:'addfromtemplate',");
                    shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "file:///android_asset/", msg, "", new Answer().result);
                    // The message may open forms or run further scripts, so settle runs again.
                    settle(ph);
                }
            }
        }
        // One second of main-looper time lets delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric draws no frames: the entry animations are run to their end here.
        for (WvCustom wv : ph.guidCollections.toArray(new WvCustom[0])) {
            Animation anim = wv.getAnimation();
            if (anim != null && !anim.hasEnded()) {
                // The first call starts an animation that has not yet started. The second call,
                // past start plus duration, ends it and applies the final state.
                anim.getTransformation(0, new Transformation());
                anim.getTransformation(anim.getStartTime() + anim.computeDurationHint() + 1, new Transformation());
            }
        }
    }

    /** A prompt result that keeps the page's answer. */
    public static class Answer implements JsResult.ResultReceiver {
        public JsPromptResult result = new JsPromptResult(this);
        /**
         * value stays null until the prompt is confirmed, so null means the prompt is kept.
         */
        public String value = null;

        public void onJsResultComplete(JsResult r) {
            value = result.getStringResult();
        }
    }

    /** Sends one message from the current form, as its sendToServer would. */
    public static Answer send(PageHolder ph, String message) {
        WvCustom wv = ph.getCurrentForm();
        Answer a = new Answer();
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "file:///android_asset/", message, "", a.result);
        settle(ph);
        return a;
    }

    /**
     * Follows what PageHolder started for a result: an activity of the app's own is started as the
     * system would, and the camera's surface comes up. Returns the started intent, or null.
     */
    public static Intent follow(PageHolder ph) {
        ShadowActivity.IntentForResult started = shadowOf(ph).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        ComponentName c = started.intent.getComponent();
        // Only the app's own activities are built. Image and file pickers are reported but never
        // answered.
        if (c != null && c.getClassName().startsWith("com.quadano.makeapp.")) {
            followed = started;
            try {
                front = Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), started.intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            // A camera screen that finished while being set up, such as when the camera is busy,
            // gets no surface.
            if (front instanceof CustomCamera && !front.isFinishing()) {
                cameraSurface(true);
            }
        }
        return started.intent;
    }

    /** The camera's surface comes up as the screen shows, or goes as the user leaves the screen. */
    public static void cameraSurface(boolean up) {
        SurfaceView preview = (SurfaceView) ((ViewGroup) front.findViewById(R.id.camPreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The list is copied, since a callback may add or remove callbacks while they are being
        // called.
        for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            if (up) {
                cb.surfaceCreated(holder);
                // Format 0 at 640x480.
                cb.surfaceChanged(holder, 0, 640, 480);
            } else {
                cb.surfaceDestroyed(holder);
            }
        }
    }

    /** Runs the looper for the front activity; once it has finished, its result goes back to PageHolder. */
    public static void finishFront(PageHolder ph, Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        if (front != ph && front.isFinishing()) {
            // followed is the request that started front, so the result goes back under its
            // request code.
            shadowOf(ph).receiveResult(followed.intent, shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());
            front = ph;
            settle(ph);
        }
    }

    public static void tap(String idName) {
        front.findViewById(front.getResources().getIdentifier(idName, "id", front.getPackageName())).performClick();
    }

    public static String screen(PageHolder ph) {
        StringBuilder s = new StringBuilder();
        if (front != ph) {
            s.append("front: ").append(front.getClass().getSimpleName()).append('\n');
        }
        for (WvCustom wv : ph.guidCollections) {
            int v = wv.getVisibility();
            s.append("form ").append(wv.ParName.replace(ph.mutl.parPath, "")).append(" #").append(wv.FormID)
                    .append(v == View.VISIBLE ? " (visible): " : v == View.GONE ? " (gone): " : " (invisible): ")
                    .append(shadowOf(wv).getLastLoadDataWithBaseURL().data).append('\n');
        }
        if (ph.findViewById(R.id.loadBlacker).getVisibility() == View.VISIBLE) {
            s.append("load blacker shown\n");
        }
        if (ph.pbar.getVisibility() == View.VISIBLE) {
            s.append("progress bar shown\n");
        }
        if (ph.dAlert.getVisibility() == View.VISIBLE) {
            s.append("alert: ").append(ph.msgTitle.getText()).append(" / ").append(ph.msgText.getText()).append(" [Yes] [No]\n");
        }
        for (ShadowMediaPlayer p : sounds) {
            s.append("sound: ").append(soundNames.get(p.getDataSource())).append('\n');
        }
        sounds.clear();
        Toast t = ShadowToast.getLatestToast();
        // Only a toast not printed before is shown.
        if (t != null && t != lastToast) {
            lastToast = t;
            s.append("toast: ").append(((TextView) t.getView().findViewById(R.id.msgTitle)).getText()).append(" / ")
                    .append(((TextView) t.getView().findViewById(R.id.msgText)).getText()).append('\n');
        }
        s.append("files:");
        // list() returns null when parPath is missing, which makes this loop throw.
        for (String f : new File(ph.mutl.parPath).list()) {
            s.append(' ').append(f);
        }
        s.append('\n');
        return s.append(ph.logTxt.getVisibility() == View.VISIBLE ? "log (shown):\n" : "log:\n").append(ph.logTxt.getText()).toString();
    }

    @Test
    public void run() throws Exception {
        PageHolder ph = launch();
        System.out.println("== started\n" + screen(ph));
        // Without -Dmessages, only the start screen is printed.
        String file = System.getProperty("messages", "");
        List<Answer> kept = new ArrayList<Answer>();
        for (String line : file.length() == 0 ? new ArrayList<String>() : Files.readAllLines(Paths.get(file))) {
            if (line.trim().length() == 0) {
                continue;
            }
            System.out.println("== " + line);
            if (line.startsWith("tap ")) {
                tap(line.substring(4).trim());
            } else {
                Answer a = send(ph, line);
                System.out.println(a.value == null ? "answer: (kept)" : "answer: \"" + a.value + "\"");
                if (a.value == null) {
                    kept.add(a);
                }
            }
            Intent started = follow(ph);
            if (started != null) {
                System.out.println("started for result: " + started);
            }
            finishFront(ph, Duration.ofSeconds(10));
            // Kept answers are checked after every line, since any later step may confirm them.
            for (Answer a : kept.toArray(new Answer[0])) {
                if (a.value != null) {
                    kept.remove(a);
                    System.out.println("kept answer given: \"" + a.value + "\"");
                }
            }
            System.out.println(screen(ph));
        }
    }
}
