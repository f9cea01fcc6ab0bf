/*
 * Keeps one SQLiteDatabase per path. getConnection and closeConnection are synchronized on the
 * dictionary, so each lookup-and-reopen runs as one step.
 */
package com.dictionaries;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * The open SQLite connections, by file path.
 */
public class DBConnDict {
    private HashMap<String, SQLiteDatabase> connections = new HashMap<String, SQLiteDatabase>();

    public void addToDict(String path, String key) {
        getConnection(path);
    }

    public synchronized SQLiteDatabase getConnection(String path) {
        SQLiteDatabase db = connections.get(path);
        // A closed handle counts as missing and is replaced in the map by one opened, or created,
        // at the same path.
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openOrCreateDatabase(path, null);
            connections.put(path, db);
        }
        return db;
    }

    public synchronized void closeConnection(String path) {
        SQLiteDatabase db = connections.remove(path);
        if (db != null) {
            db.close();
        }
    }
}
