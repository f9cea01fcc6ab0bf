/*
 * Checks the download message against a local HTTP server that serves SQLite files built in a
 * temporary folder. Type 1 installs the downloaded app under parPath and lists it in MyApps. Type
 * 2 merges a template's form into pmmesat.makeapp and deletes the template file. A stopped server
 * shows that a failed download leaves both files and the list unchanged.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    PageHolder ph;
    HttpServer server;
    File served;

    @Before
    public void launch() throws Exception {
        ph = Start.launch();
        served = Files.createTempDirectory("served").toFile();
        // Port 0 lets the system choose a free port, which url reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request path maps straight to a file under served; a missing file makes
            // readAllBytes throw inside the handler, so no 200 is sent.
            byte[] b = Files.readAllBytes(new File(served, ex.getRequestURI().getPath()).toPath());
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void serve(String name, String... sql) {
        // Each served file is a real SQLite database built from the given statements, so the app
        // can open it after download.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(served, name).getPath(), null);
        for (String s : sql) {
            db.execSQL(s);
        }
        db.close();
    }

    void openMyApps() {
        // Opens MyApps first, so a type 1 download has a list form that it can replace.
        Start.send(ph, "{method:'newform', ParName:'MyApps.makeapp', FormID:'1'}");
    }

    @Test
    public void anAppLandsInMyAppsList() {
        serve("Shop.makeapp", "create table DT_1001 (rec_id INTEGER, F_1001 TEXT, F_1002 TEXT)");
        openMyApps();
        WvCustom list = ph.getCurrentForm();
        Start.send(ph, "{method:'download', url:'" + url("Shop.makeapp") + "', ParName:'Shop.makeapp', type:'1'}");
        assertTrue(new File(ph.mutl.parPath + "Shop.makeapp").exists());
        assertEquals("Shop.makeapp", SplashTest.value("MyApps.makeapp", "select F_3002 from DT_3002 where rec_id = 1"));
        // The old list form leaves the stack, and the current form is a new MyApps form whose
        // DT_3002 row 1 now holds Shop.makeapp.
        assertFalse(ph.guidCollections.contains(list));
        assertEquals(ph.mutl.parPath + "MyApps.makeapp", ph.getCurrentForm().ParName);
    }

    @Test
    public void aTemplateAddsItsFormToTheAppThatAsked() {
        // The template's rows chain by id: form 7 in DT_1003; row 70 of DT_1004 points to it
        // through F_14; row 700 of DT_1005 points to 70 through F_19 and holds the page HTML in
        // F_20.
        serve("tp.makeapp", "create table DT_1003 (rec_id INTEGER, F_103 TEXT)", "insert into DT_1003 values (7, '')",
                "create table DT_1004 (rec_id INTEGER, F_14 TEXT)", "insert into DT_1004 values (70, '7')",
                "create table DT_1005 (rec_id INTEGER, F_19 TEXT, F_20 TEXT)",
                "insert into DT_1005 values (700, '70', '<p>from template</p>')");
        Start.send(ph, "{method:'newform', FormID:'1002'}");
        WvCustom caller = ph.getCurrentForm();
        Start.send(ph, "{method:'download', url:'" + url("tp.makeapp") + "', ParName:'tp.makeapp', type:'2'}");
        // The same links must hold after the rows are copied into pmmesat.makeapp, and the
        // template file in pageTemplatePath is deleted.
        assertEquals("<p>from template</p>", SplashTest.value("pmmesat.makeapp", "select F_20 from DT_1005 where F_19 = '70'"));
        assertEquals("7", SplashTest.value("pmmesat.makeapp", "select F_14 from DT_1004 where rec_id = 70"));
        assertFalse(new File(ph.mutl.pageTemplatePath + "tp.makeapp").exists());
        assertFalse(ph.guidCollections.contains(caller));
        // Opening form 7 afterwards must load the HTML that came from the template.
        Start.send(ph, "{method:'newform', FormID:'7'}");
        assertTrue(shadowOf(ph.getCurrentForm()).getLastLoadDataWithBaseURL().data.contains("<p>from template</p>"));
    }

    @Test
    public void aUrlThatFailsChangesNothing() {
        openMyApps();
        // With the server stopped, the request fails before anything is written.
        server.stop(0);
        Start.send(ph, "{method:'download', url:'" + url("Shop.makeapp") + "', ParName:'Shop.makeapp', type:'1'}");
        assertFalse(new File(ph.mutl.parPath + "Shop.makeapp").exists());
        assertEquals("0", SplashTest.value("MyApps.makeapp", "select count(*) from DT_3002"));
    }
}
