/*
 * Gives one SQLite connection a single current cursor, db_rs. openByWhere closes the previous
 * cursor and runs a new query; the caller then moves the cursor and reads the current row with
 * retValueString and RecID. getSysParams and getCoreVersion go through that same cursor, so
 * calling them closes and drops any rows a caller still had open.
 */
package Data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadano.makeapp.MakeApp;
import com.quadano.makeapp.MyUtils;

/**
 * One table of a .makeapp file. The connection comes from the application's DBConnDict, which
 * opens it when it is not open yet; openByWhere leaves the rows in db_rs.
 */
public class ParTB {
    public Cursor db_rs;
    public Boolean forceData = false;
    public Boolean getFromData = false;
    private SQLiteDatabase db;
    private String tableId;
    private MyUtils mutl = new MyUtils();

    public ParTB(Context context, String parName, String tableId) {
        this.tableId = tableId;
        // parName is the file path used as the key of the connection dictionary, so ParTB objects
        // on the same path share one connection while it stays open.
        db = ((MakeApp) context.getApplicationContext()).dbConnDict.getConnection(parName);
    }

    public void openByWhere(String tableName, String where, String orderBy, String limit) {
        DBClose();
        // An empty where, orderBy or limit becomes null so the query leaves that clause out; none
        // of the three may be null, since length() is called on each.
        db_rs = db.query(tableName, null, where.length() == 0 ? null : where, null, null, null,
                orderBy.length() == 0 ? null : orderBy, limit.length() == 0 ? null : limit);
    }

    public String retValueString(String fieldName) {
        // Reads the cursor's current row, so the caller must have moved it onto a row first; a SQL
        // NULL comes back as an empty string.
        String value = db_rs.getString(db_rs.getColumnIndexOrThrow(fieldName));
        return value == null ? "" : value;
    }

    public Long RecID() {
        return db_rs.getLong(db_rs.getColumnIndexOrThrow("rec_id"));
    }

    public Integer getRecCount(String tableName) {
        // count(*) always yields exactly one row, so moveToFirst before getInt(0) cannot miss.
        Cursor c = db.rawQuery("select count(*) from " + tableName, null);
        c.moveToFirst();
        Integer count = c.getInt(0);
        c.close();
        return count;
    }

    public void rawSql(String tableName, String sql, Boolean logSql) {
        try {
            // A failing statement is logged with tableName and not rethrown.
            db.execSQL(sql);
        } catch (Exception e) {
            mutl.pLog("Error rawSql " + tableName + ":" + e.getMessage());
        }
    }

    public void DBClose() {
        if (db_rs != null) {
            db_rs.close();
            db_rs = null;
        }
    }

    public String getSysParams() {
        return sysParam("F_1001");
    }

    public String getCoreVersion() {
        return sysParam("F_1002");
    }

    private String sysParam(String field) {
        String value = "";
        try {
            // Ordering by rec_id with limit "1" keeps only the first row; an empty table leaves
            // value as "".
            openByWhere("DT_1001", "", "rec_id", "1");
            if (db_rs.moveToFirst()) {
                value = retValueString(field);
            }
            DBClose();
        } catch (Exception e) {
            mutl.pLog("Error DT_1001 of table " + tableId + ":" + e.getMessage());
        }
        return value;
    }
}
