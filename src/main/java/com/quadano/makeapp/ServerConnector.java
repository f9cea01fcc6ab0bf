/*
 * Dispatches each JSON message a form's page sends through a JavaScript prompt: the method field
 * picks an action on PageHolder, and the calling WvCustom supplies the file, form and record the
 * action applies to. Methods that finish at once answer with a string, often empty; confirm,
 * billing, timesnap and the picking methods instead keep the prompt open on the caller. Any
 * exception is logged and the prompt is answered with an empty string.
 */
package com.quadano.makeapp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The Java side of the page's sendToServer: it runs each message by its method on PageHolder and
 * answers the prompt at once, or keeps it in the form's jPrompt for PageHolder.placePending.
 */
public class ServerConnector {
    public PageHolder pageHolder;

    public void sendToServer(WvCustom caller, String message, JsPromptResult result) {
        String answer = "";
        boolean keep = false;
        // pageHolder is read once here, so it must be set before the first message arrives.
        PageHolder ph = pageHolder;
        MyUtils mutl = ph.mutl;
        try {
            JSONObject m = new JSONObject(message);
            String method = m.optString("method");
            // A missing method reads as "" through optString, falls to default and is logged as
            // unknown.
            switch (method) {
                case "newform":
                    String parName = m.optString("ParName");
                    // A ParName in the message names a file under parPath; without one the new
                    // form opens in the caller's own file. The caller's FormGuid is passed along.
                    ph.newForm(parName.length() == 0 ? caller.ParName : mutl.parPath + parName, m.optString("FormID"),
                            m.optString("RecID"), m.optString("designSection"), caller.FormGuid, m.optString("mode"),
                            m.optString("makeShot"), m.optString("layoutType"), m.optBoolean("isBgProcess"));
                    break;
                case "closeform":
                    ph.closeForm(caller.FormGuid);
                    break;
                case "reloadpage":
                    ph.reloadPage(caller.ParName, caller.RecID);
                    break;
                case "reloadcaller":
                    ph.reloadCaller(caller.callingFormGuid, caller);
                    break;
                case "reloadbyform":
                    ph.reloadByForm(m.optString("FormID"));
                    break;
                case "runjscaller":
                    // The whole message is passed on, not only selected fields.
                    ph.runScriptToCallingForm(caller.callingFormGuid, message);
                    break;
                case "killapp":
                    ph.killapp(caller.ParName);
                    break;
                case "reloadapp":
                    ph.reloadapp(caller.ParName);
                    break;
                case "setvariable":
                    answer = ph.setVariable(message);
                    break;
                case "confirm":
                    ph.showDalert(m.optString("title"), m.optString("msg"), true);
                    // confirm and alert show the same dialog, told apart by the last argument;
                    // only confirm keeps the prompt for a later answer.
                    keep = true;
                    break;
                case "alert":
                    ph.showDalert(m.optString("title"), m.optString("msg"), false);
                    break;
                case "sendsms":
                    answer = ph.sendSMSNow(message);
                    break;
                case "billing":
                    ph.eventInAppBillingProcess(message);
                    keep = true;
                    break;
                case "sound":
                    ph.eventSetSound(message);
                    break;
                case "timesnap":
                    ph.runTimeSnap(message);
                    keep = true;
                    break;
                case "getimage":
                case "uploadimage":
                    Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Both image methods start the same pick intent; only the request code, 101 or
                    // 102, tells their results apart when onActivityResult receives them.
                    ph.startActivityForResult(pick, method.equals("getimage") ? 101 : 102);
                    keep = true;
                    break;
                case "uploadfile":
                    Intent file = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
                    ph.startActivityForResult(file, 104);
                    keep = true;
                    break;
                case "download":
                    String type = m.optString("type");
                    // Type "2" goes to the template folder and remembers the caller in
                    // wvTemplateCaller; any other type goes to parPath. Example: ParName a.makeapp
                    // with type "2" lands at parPath + "templates/a.makeapp".
                    if (type.equals("2")) {
                        ph.wvTemplateCaller = caller;
                    }
                    ph.downloadFileNow(m.optString("url"), (type.equals("2") ? mutl.pageTemplatePath : mutl.parPath)
                            + m.optString("ParName"), m.optString("ParName"), type);
                    break;
                case "addfromtemplate":
                    // Rows go into the caller's own file, with tpForms, tpSections and tpObjects
                    // inserted in that order into DT_1003, DT_1004 and DT_1005.
                    SQLiteDatabase db = ph.dbConnDict.getConnection(caller.ParName);
                    addRecords(db, "DT_1003", m.optJSONArray("tpForms"));
                    addRecords(db, "DT_1004", m.optJSONArray("tpSections"));
                    addRecords(db, "DT_1005", m.optJSONArray("tpObjects"));
                    break;
                case "setprefs":
                    ph.setPrefs(m.optString("userName"), m.optString("Password"), m.optString("RegID"));
                    break;
                case "getregid":
                    answer = ph.getRegID();
                    break;
                case "getimei":
                    // The IMEI field is answered as it stands.
                    answer = ph.IMEI;
                    break;
                case "guidemarker":
                    answer = ph.goGuideMarker(message);
                    break;
                case "showlog":
                    ph.showLog();
                    break;
                default:
                    // An unknown method is answered with an empty string.
                    mutl.pLog("Unknown method:" + method);
            }
        } catch (Exception e) {
            mutl.pLog("Error sendToServer:" + e.getMessage());
        }
        // Exactly one of the two happens: a kept prompt must not be confirmed here, and an
        // unanswered prompt leaves the page's script blocked in its prompt call.
        if (keep) {
            caller.jPrompt = result;
        } else {
            result.confirm(answer);
        }
    }

    private void addRecords(SQLiteDatabase db, String table, JSONArray records) throws Exception {
        // A null array adds nothing; each record becomes one row.
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject rec = records.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = rec.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is put as text whatever its JSON type, so SQLite column affinity
                // decides how numbers are stored.
                values.put(key, rec.getString(key));
            }
            // insert signals failure by returning -1 rather than throwing, so a bad row is skipped
            // and later rows still go in.
            db.insert(table, null, values);
        }
    }
}
