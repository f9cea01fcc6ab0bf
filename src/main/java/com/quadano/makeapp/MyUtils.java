/*
 * Holds the storage paths under the external MakeApp folder and small helpers the activities call:
 * logging, asset copying, SQL quoting, time formatting, JSON reads and base64 encoding of files
 * and pictures. The owner must set thisActivity before copyAssets, and pHolder before getBase64
 * with turn or on-screen logging. Most helpers that fail log through pLog and return an empty
 * string rather than throwing.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Paths, files, logging and conversions that the activities share.
 */
public class MyUtils {
    /**
     * parPath ends in a slash, so the other folders and file names are appended to it directly.
     */
    public String parPath = Environment.getExternalStorageDirectory() + "/MakeApp/";
    public String imgPath = parPath + "images/";
    public String exportPath = parPath + "export/";
    public String pageTemplatePath = parPath + "templates/";
    public String dbCoreKey = parPath + "systemcore.makeapp";
    public Activity thisActivity;
    public PageHolder pHolder;

    public void pLog(String msg) {
        // Concatenating with "" turns a null msg into the text "null" instead of throwing.
        final String line = "" + msg;
        Log.v("MakeApp", line);
        if (pHolder != null) {
            // The log view may only be changed on the UI thread, so the append is posted there;
            // without pHolder only logcat gets the line.
            pHolder.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pHolder.logTxt.append(line + "\n");
                }
            });
        }
    }

    public void delFile(String path) {
        new File(path).delete();
    }

    /** Copies an asset to dir + target, only when the target is missing. */
    public void copyAssets(String assetName, String target, String dir) {
        File out = new File(dir + target);
        // An existing target is kept, so a file already present is never overwritten.
        if (out.exists()) {
            return;
        }
        try {
            copy(thisActivity.getAssets().open(assetName), new FileOutputStream(out));
        } catch (Exception e) {
            pLog("Error copyAssets " + assetName + ":" + e.getMessage());
        }
    }

    public static String milliToHr(String millis) {
        // Example: "3725000" gives 1 hr, 2 min, 5 sec; minutes and seconds are taken modulo 60. A
        // non-numeric string throws NumberFormatException.
        long ms = Long.valueOf(millis);
        return String.format("%d hr, %d min, %d sec", TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) % 60, TimeUnit.MILLISECONDS.toSeconds(ms) % 60);
    }

    /** A value as an SQL string literal. */
    public String Q(String value) {
        // Doubling each quote keeps the text one literal: it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    public String DateTimeNow(String format) {
        // Uses the default locale and time zone; an invalid pattern throws
        // IllegalArgumentException.
        return new SimpleDateFormat(format).format(new Date());
    }

    public String getJsonFieldString(String caller, String json, String field) {
        try {
            // Bad JSON and a missing field both end in the catch, where they are logged with
            // caller and read as an empty string.
            return new JSONObject(json).getString(field);
        } catch (Exception e) {
            pLog("Error " + caller + ":" + e.getMessage());
            return "";
        }
    }

    /** The picture at path, scaled to at most maxPx and turned by its EXIF orientation when turn, as JPEG base64. */
    public String getBase64(String path, int maxPx, boolean turn) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        if (bm == null) {
            pLog("Error getBase64:" + path);
            return "";
        }
        // scale is capped at 1 so small pictures are not enlarged; a 4000x3000 picture with maxPx
        // 1000 gets 0.25 and becomes 1000x750.
        float scale = Math.min(1f, (float) maxPx / Math.max(bm.getWidth(), bm.getHeight()));
        if (scale < 1f) {
            bm = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale), Math.round(bm.getHeight() * scale), true);
        }
        if (turn) {
            // Turning comes after scaling, so the rotator works on the smaller bitmap.
            bm = pHolder.picRotator(path, bm);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the base64 text on one line with no newlines.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public String fileTo64(String path, Uri uri) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The bytes are read from path; uri only appears in the error message.
            copy(new FileInputStream(path), out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            pLog("Error fileTo64 " + uri + ":" + e.getMessage());
            return "";
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // Both streams are closed once the input is exhausted, so callers pass fresh streams and
        // do not close them.
        out.close();
        in.close();
    }
}
