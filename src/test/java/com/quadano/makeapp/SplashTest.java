/*
 * Checks what launch does with the files in MakeApp on external storage. It creates the working
 * databases and folders, uses the stored appver to decide whether to keep, replace or upgrade
 * pmmesat.makeapp, and shows form 1. userFile builds a file as an earlier launch would have left
 * it, storedVersion sets or reads appver, and value runs one query through the app's shared
 * connections. Other test classes reuse parPath and value.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    static String parPath() {
        return Environment.getExternalStorageDirectory() + "/MakeApp/";
    }

    /** A user's file from an earlier launch: the asset copy with these statements run on it. */
    static void userFile(String name, String... sql) throws Exception {
        new File(parPath()).mkdirs();
        // Files.copy without REPLACE_EXISTING throws if the target exists, so each test writes a
        // given file once.
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open(name), new File(parPath() + name).toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(parPath() + name, null, SQLiteDatabase.OPEN_READWRITE);
        for (String s : sql) {
            db.execSQL(s);
        }
        db.close();
    }

    static String value(String file, String sql) {
        // Queries through dbConnDict, so the connection is the same one the app uses. Gives null
        // when the query returns no rows.
        Cursor c = ((MakeApp) RuntimeEnvironment.getApplication()).dbConnDict.getConnection(parPath() + file).rawQuery(sql, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    static void storedVersion(String v) {
        // commit writes synchronously, so appver is in place before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("appver", v).commit();
    }

    static String storedVersion() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("appver", "");
    }

    @Test
    public void startPreparesTheFilesAndShowsPmmesatsStartForm() {
        PageHolder ph = Start.launch();
        // Every listed database and folder must exist after launch; the name doubles as the
        // assertion message.
        for (String f : new String[]{"systemcore.makeapp", "pmmesat.makeapp", "perc vault.makeapp", "images", "export", "templates"}) {
            assertTrue(f, new File(parPath() + f).exists());
        }
        assertEquals("1.0", ((MakeApp) ph.getApplication()).coreVersion);
        assertEquals("1", ph.getCurrentForm().FormID);
        assertTrue(shadowOf(ph.getCurrentForm()).getLastLoadDataWithBaseURL().data.contains("<h1>pmmesat</h1>"));
    }

    @Test
    public void withoutStoragePermissionSplashOnlyAsks() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Without storage permission, Splash only asks for it: it starts no PageHolder and copies
        // no file.
        assertNotNull(shadowOf(splash).getLastRequestedPermission());
        for (Intent i = shadowOf(splash).getNextStartedActivity(); i != null; i = shadowOf(splash).getNextStartedActivity()) {
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().endsWith("PageHolder"));
        }
        assertFalse(new File(parPath() + "pmmesat.makeapp").exists());
    }

    @Test
    public void firstInstallStartsFromTheAssetCopy() throws Exception {
        // With no stored version the file is replaced from the asset, so the stale row is gone and
        // appver becomes 1.0.
        userFile("pmmesat.makeapp", "insert into DT_3006 values (1, 'stale')");
        Start.launch();
        assertEquals("0", value("pmmesat.makeapp", "select count(*) from DT_3006"));
        assertEquals("1.0", storedVersion());
    }

    @Test
    public void upgradeCarriesTheListedTablesIntoAFreshCopy() throws Exception {
        // With an older stored version, the rows of DT_3006 and DT_3199 are carried into a fresh
        // copy. The edited page HTML in DT_1005 is not carried, so the asset page shows again, and
        // the temporary Base copy is removed.
        userFile("pmmesat.makeapp", "insert into DT_3006 values (1, 'kept')", "insert into DT_3199 values (2, 'kept too')",
                "update DT_1005 set F_20 = '<h1>old</h1>'");
        storedVersion("0.9");
        PageHolder ph = Start.launch();
        assertEquals("kept", value("pmmesat.makeapp", "select F_3006 from DT_3006"));
        assertEquals("kept too", value("pmmesat.makeapp", "select F_3199 from DT_3199 where rec_id = 2"));
        assertTrue(shadowOf(ph.getCurrentForm()).getLastLoadDataWithBaseURL().data.contains("<h1>pmmesat</h1>"));
        assertEquals("1.0", storedVersion());
        assertFalse(new File(parPath() + "pmmesatBase.makeapp").exists());
    }

    @Test
    public void sameVersionKeepsTheUsersFileAndCarriesPercVault() throws Exception {
        userFile("pmmesat.makeapp", "insert into DT_3006 values (1, 'mine')");
        userFile("perc vault.makeapp", "insert into DT_3002 values (1, 'vault')", "insert into DT_3018 values (1, 'v18')");
        // With the same version, the user's pmmesat file is kept as it is, the perc vault rows
        // survive, and no Base file is left behind.
        storedVersion("1.0");
        Start.launch();
        assertEquals("mine", value("pmmesat.makeapp", "select F_3006 from DT_3006"));
        assertEquals("vault", value("perc vault.makeapp", "select F_3002 from DT_3002"));
        assertEquals("v18", value("perc vault.makeapp", "select F_3018 from DT_3018"));
        assertFalse(new File(parPath() + "perc vaultBase.makeapp").exists());
    }
}
