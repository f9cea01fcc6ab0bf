/*
 * Covers page messages that hand off to the camera, pickers, SMS and sound. Requests that start
 * another activity answer null at first. The answer arrives only when that activity finishes or
 * when pick delivers a result to PageHolder. Picture answers are Base64 images that decode turns
 * back into bitmaps for size checks. MediaRows plays the media store that the app queries for a
 * picked picture's file path.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.util.Base64;
import android.widget.TextView;

import com.quadano.pmmesat.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    PageHolder ph;

    /** The device's media store: one picture row whose file is given. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static so a test can set it before the provider is created; null makes the cursor empty,
         * which the second getimage pick relies on.
         */
        static String path;

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Serves only the DATA column and ignores the projection, selection and sort asked
            // for.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            if (path != null) {
                c.addRow(new Object[]{path});
            }
            return c;
        }
        public String getType(Uri u) { return "image/jpeg"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void launch() {
        ph = Start.launch();
    }

    Bitmap decode(String base64) {
        byte[] b = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /** The page asks, the app starts the picker for a result, the user picks data. */
    Start.Answer pick(String message, Uri picked) {
        Start.Answer a = Start.send(ph, message);
        // follow returns the intent PageHolder started, which receiveResult needs to route the
        // result back to it.
        Intent picker = Start.follow(ph);
        assertNull(a.value);
        shadowOf(ph).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        return a;
    }

    @Test
    public void timesnapCountsDownTakesTurnsAndScalesThePicture() {
        Start.Answer a = Start.send(ph, "{method:'timesnap', Timer:'2', Rotation:'90', CustomSize:'32'}");
        Start.follow(ph);
        assertTrue(Start.front instanceof CustomCamera);
        // After 1.5 s of a 2-second timer the counter still reads 2 and no picture has been
        // answered.
        Start.finishFront(ph, Duration.ofMillis(1500));
        assertEquals("2", ((TextView) Start.front.findViewById(R.id.tvcounter)).getText().toString());
        assertNull(a.value);
        Start.finishFront(ph, Duration.ofSeconds(5));
        // With Rotation 90 and CustomSize 32 the picture comes back 24 wide and 32 high, and the
        // temporary image file is deleted.
        Bitmap bm = decode(a.value);
        assertEquals(24, bm.getWidth());
        assertEquals(32, bm.getHeight());
        assertFalse(new File(ph.imageFileReciever).exists());
    }

    @Test
    public void timesnapCountsOnWhenTheScreenComesBackAndAnswersNothingWhenTheCameraIsBusy() {
        Start.Answer a = Start.send(ph, "{method:'timesnap', Timer:'2', Rotation:'0', CustomSize:''}");
        Start.follow(ph);
        // While the camera surface is gone the countdown does not finish, so no answer arrives
        // after 3 s; it ends once the surface is back.
        Start.cameraSurface(false);
        Start.finishFront(ph, Duration.ofSeconds(3));
        assertNull(a.value);
        Start.cameraSurface(true);
        Start.finishFront(ph, Duration.ofSeconds(5));
        // An empty CustomSize leaves the picture 64 pixels wide.
        assertEquals(64, decode(a.value).getWidth());

        // With the camera busy, the request answers an empty string instead of a picture.
        Start.DeviceCamera.busy = true;
        a = Start.send(ph, "{method:'timesnap', Timer:'2', Rotation:'0', CustomSize:''}");
        Start.follow(ph);
        Start.finishFront(ph, Duration.ofSeconds(1));
        assertEquals("", a.value);
    }

    @Test
    public void getimageGivesThePickedPictureAtMost150pxOrAnswersWhenTheRowIsMissing() throws Exception {
        File f = new File(ph.mutl.imgPath + "pick.jpg");
        Bitmap big = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        big.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(f));
        MediaRows.path = f.getPath();
        Robolectric.setupContentProvider(MediaRows.class, "media");
        // The 400x300 picture is scaled to 150 wide with its ratio kept: 300 * 150 / 400 = 112.5,
        // which comes back as 113.
        Start.Answer a = pick("{method:'getimage'}", Uri.parse("content://media/external/images/media/1"));
        Bitmap bm = decode(a.value);
        assertEquals(150, bm.getWidth());
        assertEquals(113, bm.getHeight());
        MediaRows.path = null;
        // Even when the media store has no row for the picked uri, the page still gets a non-null
        // answer.
        assertNotNull(pick("{method:'getimage'}", Uri.parse("content://media/external/images/media/2")).value);
    }

    @Test
    public void uploadfileGivesTheFileNameAndItsBytes() throws Exception {
        File f = new File(ph.mutl.exportPath + "notes.txt");
        new FileOutputStream(f).write("hello".getBytes());
        // The answer is JSON holding the file's name and its bytes in Base64.
        JSONObject j = new JSONObject(pick("{method:'uploadfile'}", Uri.fromFile(f)).value);
        assertEquals("notes.txt", j.getString("filename"));
        assertEquals("hello", new String(Base64.decode(j.getString("data"), Base64.DEFAULT)));
    }

    @Test
    public void uploadfileRefusesAFileOver10MB() throws Exception {
        File f = new File(ph.mutl.exportPath + "big.bin");
        // Setting the length to 11 MB is enough to exceed the 10 MB limit: the data comes back
        // empty, and a toast gives the reason.
        new RandomAccessFile(f, "rw").setLength(11L * 1024 * 1024);
        JSONObject j = new JSONObject(pick("{method:'uploadfile'}", Uri.fromFile(f)).value);
        assertEquals("", j.getString("data"));
        TextView msg = ShadowToast.getLatestToast().getView().findViewById(R.id.msgText);
        assertEquals("Maximum of 10MB per file", msg.getText().toString());
    }

    @Test
    public void sendsmsSendsTheMessageOrAnswersError() {
        assertEquals("ok", Start.send(ph, "{method:'sendsms', phone:'555', msg:'hi'}").value);
        assertEquals("555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hi", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // Without a phone number the message is not sent; the answer is "error", and a toast says
        // so.
        assertEquals("error", Start.send(ph, "{method:'sendsms', msg:'hi'}").value);
        TextView msg = ShadowToast.getLatestToast().getView().findViewById(R.id.msgText);
        assertEquals("Message Not Sent", msg.getText().toString());
    }

    @Test
    public void soundPlaysTheToneOfItsType() {
        Start.send(ph, "{method:'sound', type:'19'}");
        // Type 19 plays the ding raw resource, and the player reaches END once playback is done.
        ShadowMediaPlayer played = Start.sounds.get(0);
        assertEquals(DataSource.toDataSource("android.resource://com.quadano.pmmesat/" + R.raw.ding), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.END, played.getState());
    }
}
