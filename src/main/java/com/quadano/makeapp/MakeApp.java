package com.quadano.makeapp;

import android.app.Application;

import com.dictionaries.DBConnDict;

/**
 * The application: it holds what the activities share, the open database connections, the
 * background process and the core version that Splash reads.
 */
public class MakeApp extends Application {
    /**
     * Created with the application, so every ParTB and WvCustom reaching it through
     * getApplicationContext shares these connections.
     */
    public DBConnDict dbConnDict = new DBConnDict();
    public BackProcess backProcess = new BackProcess();
    public String coreVersion = "";
}
