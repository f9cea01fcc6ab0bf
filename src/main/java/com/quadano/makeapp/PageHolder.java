/*
 * Hosts a stack of WvCustom web forms in a single activity and bridges their requests to device
 * features such as camera, gallery, file picking, SMS, billing, sound, screenshots and file
 * downloads. Every open form is kept in guidCollections in creation order, so the last visible,
 * non-background entry is the current form. Forms that are closed or replaced are queued in
 * forClosing and only removed and destroyed by clearForClosing, which runs at the start of the
 * next foreground newForm or on back press. Answers from dialogs and child activities all return
 * through placePending, which confirms the current form's pending jPrompt. Downloads run in an
 * AsyncTask that can register a downloaded app or merge a page template into the form stored in
 * wvTemplateCaller.
 */
package com.quadano.makeapp;

import Data.ParTB;

import Mappers.TableSMap;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dictionaries.DBConnDict;
import com.quadano.pmmesat.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageHolder extends Activity  {

    private RelativeLayout mainLayout;
    public ProgressBar pbar;
    public TextView logTxt;
    public BackProcess backProcess;
    Button btnGotIt;
    FrameLayout dAlert;
    TextView msgText, msgTitle;
    LinearLayout divYesNo;
    Handler handler = new Handler();
    /**
     * Posted from onCreate with a 500 ms delay, so the logo shows briefly while the first form
     * loads.
     */
    Runnable hideLogo = new Runnable() {
        public void run() {
            ImageView imgLogo = findViewById(R.id.imgLogo);
            imgLogo.setVisibility(View.GONE);
        }
    };
      public ServerConnector serverConnector = new ServerConnector();
      private  String parName = "";
      private  Boolean loadingForm = false;
      /**
       * Forms taken off screen but not yet destroyed; clearForClosing empties this list and
       * destroys each view.
       */
      private  ArrayList<WvCustom> forClosing = new ArrayList<WvCustom>();
      /**
       * Open forms in creation order; getCurrentForm scans from the end, so later entries sit on
       * top.
       */
      public ArrayList<WvCustom> guidCollections = new ArrayList<WvCustom>();
      public String regServer = "http://203.0.113.10/backend/";
      public String appcode = "1234567890";
      /**
       * Set by runTimeSnap and read back by the request-code 103 branch of onActivityResult, which
       * then deletes that file.
       */
      public String imageFileReciever = "";
      public MyUtils mutl = new MyUtils();
      /**
       * Name-to-value store filled by setVariable; single quotes are stripped from values before
       * storing.
       */
      public HashMap<String,String> varCollections = new HashMap<String,String>();
      public DBConnDict dbConnDict;
      public HashMap<String,String> parSettings=new HashMap<String,String>();
      public HashMap<String,TableSMap> tableSettings=new HashMap<String,TableSMap>();
      /**
       * True while extractPageTemplate runs, so a foreground newForm skips clearForClosing and
       * keeps the forms queued during the merge.
       */
      private Boolean runningTemplate=false;
      public String IMEI="";
      String screen_size;
      String screen_scale;
      public String clipObject="";
      public String clipEvent="";
      /**
       * Form that receives the addFromTemplate calls during extraction and is closed afterwards;
       * it must be set before a mode 2 download finishes.
       */
      public WvCustom wvTemplateCaller = null;


      public void setPrefs(String userName, String Password, String RegID) {
            // The reg.makeapp file is deleted before the new credentials are stored; commit writes
            // synchronously.
            mutl.delFile(mutl.parPath +"reg.makeapp");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("reg-user", userName);
            editor.putString("reg-pwd", Password);
            editor.putString("reg-id", RegID);
            mutl.pLog("regID:" + RegID);
            editor.commit();
        }

        public String goGuideMarker(String query) {
            // Reads "guideid" and "clear" from the JSON and looks the guide up in preferences, but
            // the result is not used, so the method returns "false" for any input.
            String lastGuide_id = mutl.getJsonFieldString("goGuideMarker", query, "guideid");
            mutl.getJsonFieldString("goGuideMarker", query, "clear");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.getString(lastGuide_id,"");
            return "false";
        }

        public String getRegID() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            return prefs.getString("reg-id", "");
        }

        public void getIMEI() {
            TelephonyManager mngr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE the method returns early and IMEI stays empty.
            if (mngr != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            String deviceId = mngr.getDeviceId();
            // When the telephony id is null or empty, the secure ANDROID_ID is used instead.
            if (deviceId == null || deviceId.length() == 0){
                deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            IMEI = deviceId;
        }

    /**
     * Opens CustomCamera with request code 103 and a timestamped JPEG path under mutl.imgPath.
     * Timer, Rotation and CustomSize come from the JSON; if parsing fails, the empty values fall
     * back to Timer "1" and Rotation "0".
     */
    public void runTimeSnap(String oData){
        String fileName = mutl.imgPath + mutl.DateTimeNow("yyyy-MM-dd-hh-mm-ss") + ".jpg";
        File file = new File(fileName);
        String Timer = "";
        String Rotation = "";
        String customSize = "";
        try {
            JSONObject jData = new JSONObject(oData);
            Timer = jData.getString("Timer");
            Rotation  = jData.getString("Rotation");
            customSize  = jData.getString("CustomSize");
        }catch(Exception e){
            mutl.pLog("Time Snap Error(1):" + e.getMessage());
        }
        try {
            // A failure to pre-create the file is only logged; the camera is still started with
            // the same path.
            file.createNewFile();
        }catch (IOException e){
            mutl.pLog("Time Snap Error(2):" + e.getMessage());
        }
        Uri outputFileUri = Uri.fromFile(file);
        Intent intent = new Intent(getApplication(), CustomCamera.class);
        intent.putExtra( MediaStore.EXTRA_OUTPUT, outputFileUri );
        if (Rotation.length()==0){Rotation="0";}
        if (Timer.length()==0){Timer="1";}
        // The delay passed on is one less than Timer: "3" gives shotDelay 2, "1" or an empty value
        // gives 0, and "0" stays 0.
        Integer shotDelay = Integer.valueOf(Timer);
        if (shotDelay > 0){
            shotDelay -= 1;
        }
        intent.putExtra("outputFile", fileName);
        intent.putExtra("shotDelay", shotDelay);
        intent.putExtra("Rotation", Integer.valueOf(Rotation));
        intent.putExtra("CustomSize", customSize);
            // Kept so onActivityResult can find the photo, because the result intent is not read
            // for request code 103.
            imageFileReciever = fileName;
            mutl.pLog("Log 2:" + imageFileReciever);
        startActivityForResult(intent, 103);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_page_holder);

        mutl.pHolder = this;
        mutl.thisActivity = this;
        getIMEI();
        Bundle extras = getIntent().getExtras();

        MakeApp ma = ((MakeApp) this.getApplicationContext());
        dbConnDict = ma.dbConnDict;
        ma.backProcess.pageHolder = this;
        backProcess = ma.backProcess;
        serverConnector.pageHolder = this;
        // Without a "parName" extra, the default MyApps.makeapp under mutl.parPath is opened.
        if (extras.getString("parName")==null) {
            parName = mutl.parPath + "MyApps.makeapp";
        } else {
            parName = extras.getString("parName");
        }
        // Encoded spaces are restored so the file path matches the file on disk.
        parName = parName.replace("%20", " ");
        createIfNone(parName);
	    dbConnDict.addToDict(parName,"");
        // The start form id comes from the app file's system parameters unless the intent supplies
        // "formID".
        String formID = new ParTB(this,parName,"1001").getSysParams();
        if (extras.containsKey("formID")) {
            formID = extras.getString("formID");
        }
        setScreenScale();
        Button btnYes = findViewById(R.id.btnYes);
        Button btnNo  = findViewById(R.id.btnNo);
        btnGotIt = findViewById(R.id.btnGotIt);
        // Yes answers "true"; No and Got-It share one listener that answers "false".
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {placePending("true");}
        });
        View.OnClickListener setFalse = new View.OnClickListener() {
            public void onClick(View v) {placePending("false");}
        };
        btnNo.setOnClickListener(setFalse);
        btnGotIt.setOnClickListener(setFalse);
        dAlert = findViewById(R.id.dAlert);
        msgText = findViewById(R.id.msgText);
        msgTitle = findViewById(R.id.msgTitle);
        mainLayout = findViewById(R.id.mainLayout);
        divYesNo = findViewById(R.id.divYesNo);
        pbar = findViewById(R.id.progressBar1);
        logTxt = findViewById(R.id.logTxt);
        newForm(parName,formID,"1","","","","","",false);
        handler.postDelayed(hideLogo, 500);
    }

    public void setBodyHeight(WvCustom wv, int nHeight){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The height is injected as JavaScript into the given WebView on the UI thread.
                String jScript = "javascript:setBodyHeight(" + nHeight + ");";
                wv.loadUrl(jScript);
            }
        });
    }

    public void showHidePbar(Boolean onOff){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onOff){
                    pbar.setVisibility(View.VISIBLE);
                }else{
                    pbar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A prompt uses the in-layout alert with Yes/No and hides Got-It; the answer arrives later
     * through placePending. A non-prompt shows a short custom toast across the bottom and expects
     * no answer.
     */
    public void showDalert(String theTitle,String theMessage,Boolean isPrompt){
        if(isPrompt){
                msgTitle.setText(theTitle);
                msgText.setText(theMessage);
                dAlert.setVisibility(View.VISIBLE);
                divYesNo.setVisibility(View.VISIBLE);
                btnGotIt.setVisibility(View.GONE);
        }else{
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.toast_layout_root));
                // set the text in the view
                TextView tv = layout.findViewById(R.id.msgText);
                tv.setText(theMessage);
                TextView tv2 = layout.findViewById(R.id.msgTitle);
                tv2.setText(theTitle);
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL , 0,0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
        }
    }

    /**
     * Hides the alert and hands Data to the current form's pending prompt once, then clears the
     * prompt so a second answer is not delivered.
     */
    public void placePending(String Data){
        dAlert.setVisibility(View.GONE);
        WvCustom wvCurrent = getCurrentForm();
        if (wvCurrent.jPrompt != null){
            wvCurrent.jPrompt.confirm(Data);
        }
        wvCurrent.jPrompt = null;
    }

    /**
     * Linear search by GUID; returns null when no open form matches.
     */
    public WvCustom findByGuid(String FormGuid) {
        for (int i = 0; i < guidCollections.size(); i++) {
            if (guidCollections.get(i).FormGuid.compareTo(FormGuid) == 0) {
                return guidCollections.get(i);
            }
        }
        return null;
    }

    /**
     * Finds the first open form of ParName with FormID "1002", asks its page to send a closeform
     * request, and opens a fresh form with the same id, record and calling GUID. If no such form
     * is open, it does nothing.
     */
    public void reloadPage(String ParName,String RecID){
        WvCustom designer = null;
        for (int i=0;i<guidCollections.size();i++) {
            if ((guidCollections.get(i).ParName.compareTo(ParName)==0) && (guidCollections.get(i).FormID.compareTo("1002")==0)) {
                designer = guidCollections.get(i);
                break;
            }
        }
        if (designer == null) {return;}
        runScript("javascript:(function(){" + "sendToServer({method:'closeform'})" + "}()) ", designer);
        newForm(designer.ParName,designer.FormID,designer.RecID,"",designer.callingFormGuid,"","","",false);
    }

    /**
     * Opens a new WvCustom on the UI thread and appends it to guidCollections and mainLayout.
     * isBgProcess marks forms that do not count as the current form.
     */
    public void newForm(String parName, String formID, String recID,String designSection,String callingFGuid,String mode,String makeShot,String layoutType,Boolean isBgProcess){
            // When forms already exist, the black loading overlay is shown; animate hides it when
            // the new form's entrance animation ends.
            if (guidCollections.size()>0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout loadBlacker = findViewById(R.id.loadBlacker);
                        loadBlacker.setVisibility(View.VISIBLE);
                    }
                });
            }
            // Only foreground opens flush forClosing, and not while a template is being merged.
            if (!isBgProcess){
                if (!runningTemplate){
                    clearForClosing();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingForm = true;
                    String FormGuid = UUID.randomUUID().toString();
                    WvCustom exists = findByGuid(FormGuid);
                    // Regenerates the GUID until no open form uses it, so findByGuid stays
                    // unambiguous.
                    while (exists != null){
                        FormGuid = UUID.randomUUID().toString();
                        exists = findByGuid(FormGuid);
                    }
                    // A missing app file is created from the bundled New.makeapp before it is
                    // registered with the dictionary.
                    createIfNone(parName);
                    dbConnDict.addToDict(parName,"");
                    WvCustom wv = new WvCustom(PageHolder.this, parName, formID, recID,FormGuid,designSection,callingFGuid,mode,makeShot,layoutType,isBgProcess);
                    guidCollections.add(wv);
                    mainLayout.addView(wv);
                }
            });
    }

    public void createIfNone(String ParName){
        File parFile = new File(ParName);
        if (!parFile.exists() ){
            // The path prefix is stripped because copyAssets receives the file name and the target
            // folder separately.
            String fileName = ParName.replace(mutl.parPath, "");
            mutl.copyAssets("New.makeapp", fileName, mutl.parPath);
        }
    }

    /**
     * screen_size keeps the raw density. Above 1.5, the excess is reduced by 30% before scaling to
     * a percentage: density 3.0 becomes 3.0 - 0.45 = 2.55, giving "255". Density 2.0 gives "185",
     * and 1.0 stays "100".
     */
    private void setScreenScale(){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        screen_size = Float.valueOf(density).toString();
        if (density - 1.5 > 0) {
                density -= ((density - 1.5) * 0.3);
        }
        screen_scale = String.valueOf(Math.round(density * 100));
    }

    public void runScript(String jScript,WvCustom wv) {
        // Newlines are replaced before loading because the script is passed as a javascript: URL.
        final String js = jScript.replace("\n", "&#13").replace("\n","&#8");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null form is skipped silently.
                if (wv != null) {
                    wv.loadUrl(js);
                }
            }
        });
    }

    @Override
    public void onBackPressed(){
        clearForClosing();
        if (logTxt.getVisibility() != View.GONE) {
            logTxt.setVisibility(View.GONE);
            return;
        }
        if (dAlert.getVisibility() != View.GONE) {
            placePending("false");
            return;
        }
        getCurrentForm();
    }

    /**
     * Walks from the newest entry back and returns the first form that is neither a background
     * process nor GONE; returns null when none qualify.
     */
    public WvCustom getCurrentForm(){
        for (int i=guidCollections.size();i > 0;i--){
            WvCustom wv =  guidCollections.get((i-1));
            if ((!wv.isBGProcess)&&( wv.getVisibility() != View.GONE)) {
              return wv;
            }
        }
        return null;
    }

    /**
     * Queues the matching form in forClosing. While a form is loading, it is only hidden and
     * dropped from the list. Otherwise its view is removed but its entry stays, hidden, in
     * guidCollections.
     */
    public void closeForm(String FormGuid){
        Integer initialCount = guidCollections.size();
        for (int i=0;i<guidCollections.size();i++) {
            WvCustom wv = guidCollections.get(i);
            if (guidCollections.get(i).FormGuid.compareTo(FormGuid) == 0) {
                forClosing.add(wv);
                if (loadingForm) {
                    wv.setVisibility(View.GONE);
                    guidCollections.remove(i);
                    return;
                }

                wv.setVisibility(View.GONE);
                mainLayout.removeView(wv);
                if (initialCount == 0){finish();}
                break;
            }
        }
        // Counts entries that are not GONE; the activity finishes when none remain, or when one
        // remains and the first entry is a background process or hidden.
        Integer newCount = guidCollections.size();
        for (int i=0;i<guidCollections.size();i++) {
            if (guidCollections.get(i).getVisibility() == View.GONE) {
                newCount -= 1;
            }
        }
        if ((newCount == 1) && (guidCollections.get(0).isBGProcess || (guidCollections.get(0).getVisibility() == View.GONE))  ){finish();}
        if (newCount == 0) {finish();}
    }

    /**
     * Reads "script" from Params, or uses an empty script if Params is not JSON or has no such
     * key, and runs it through eventRunJS in the form with FormGuid.
     */
    public void runScriptToCallingForm(String FormGuid,String Params){
        Integer initialCount = guidCollections.size();
        String jScript="";
        try {
            JSONObject jParams = new JSONObject(Params);
            if (jParams.has("script")) {
                jScript = jParams.getString("script");
            }
        }catch(JSONException e){

        }
        for (int i=0;i<guidCollections.size();i++) {
            WvCustom wv = guidCollections.get(i);
            if (guidCollections.get(i).FormGuid.compareTo(FormGuid) == 0) {
                // Backslashes are escaped before quotes so the added quote escapes are not
                // doubled: a'b\c becomes a\'b\\c inside the single-quoted JS string.
                runScript("javascript:eventRunJS('" +  jScript.replace("\\", "\\\\").replace("'", "\\'") + "');", wv);
                if (initialCount == 0){finish();}
                break;
            }
        }
    }

    /**
     * Removing at index i shifts the next entry into i, which this pass then skips, so the outer
     * loop repeats until a pass removes nothing. The activity finishes as soon as the list becomes
     * empty.
     */
    public void killapp(String ParName) {
        Boolean removedAny = true;
        while (removedAny) {
            removedAny = false;
            for (int i = 0; i < guidCollections.size(); i++) {
                if (guidCollections.get(i).ParName.compareTo(ParName) == 0) {
                    mainLayout.removeView(guidCollections.get(i));
                    guidCollections.remove(i);
                    if (guidCollections.size() == 0) {
                        finish();
                    }
                    removedAny = true;
                }
            }
        }
    }

    /**
     * Removes every form of ParName the same way as killapp, but without finishing, then reopens
     * the app at its start form with record "1".
     */
    public void reloadapp(String ParName) {
        Boolean removedAny = true;
        while (removedAny) {
            removedAny = false;
            for (int i = 0; i < guidCollections.size(); i++) {
                if (guidCollections.get(i).ParName.compareTo(ParName) == 0) {
                    mainLayout.removeView(guidCollections.get(i));
                    guidCollections.remove(i);
                    removedAny = true;
                }
            }
        }
        String formID = new ParTB(this,ParName,"1001").getSysParams();
        newForm(ParName,formID,"1","","","","","",false);
    }

    /**
     * Replaces the form with FormGuid by a fresh copy with the same parameters. The old one is
     * queued for closing and dropped from the list, and loadingForm is set so a closeForm during
     * the reload only hides forms.
     */
    public void reloadCaller(String FormGuid,WvCustom wvCaller){
            loadingForm = true;
            for (int i=0;i<guidCollections.size();i++) {
                if (guidCollections.get(i).FormGuid.compareTo(FormGuid) == 0) {
                    forClosing.add(guidCollections.get(i));
                    WvCustom wv = guidCollections.get(i);
                    newForm(wv.ParName, wv.FormID, wv.RecID,"",wv.callingFormGuid,"","","",false);
                    guidCollections.remove(wv);
                    break;
                }
            }
    }

    /**
     * Rebuilds the first visible form with this FormID, in the same way reloadCaller does for one
     * GUID.
     */
    public void reloadByForm(String FormID){
            loadingForm = true;
            for (int i=0;i<guidCollections.size();i++) {
                WvCustom wv = guidCollections.get(i);
                if ((wv.FormID.compareTo(FormID) == 0) && (wv.getVisibility() != View.GONE)){
                    forClosing.add(guidCollections.get(i));
                    newForm(wv.ParName, wv.FormID, wv.RecID,"",wv.callingFormGuid,"","","",false);
                    guidCollections.remove(wv);
                    break;
                }
            }
    }

    /**
     * Maps the EXIF orientation of the file at currentPhotoPath to a 90, 180 or 270 degree
     * rotation. Any other orientation, or an error reading the file, returns the bitmap unchanged.
     */
    public Bitmap picRotator(String currentPhotoPath,Bitmap bitmap){
        try {
            ExifInterface exif = new ExifInterface(currentPhotoPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    return rotateImage(bitmap, 90);
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    return rotateImage(bitmap, 180);
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    return rotateImage(bitmap, 270);
                }
                default:{
                    mutl.pLog("no rotate");
                }
            }
        }catch(Exception e){
            mutl.pLog("rotating error:");
        }
        return bitmap;
    }

    public Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The rotation is applied through the matrix while copying the full source area, with
        // filtering on.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mutl.pLog("back me");
        // Any cancelled or failed child activity still answers the pending prompt, with an empty
        // string, so the form is not left waiting.
        if (resultCode != RESULT_OK) {
            placePending("");
            return;
        }
        String answer = "";
        switch(requestCode)
        {
            // Billing result: both extras go through setVariable, and the value returned for
            // productPeso is the answer.
            case 14:
                if (resultCode == RESULT_OK) {
                    mutl.pLog("Got BillingStatus!");
                    String produtPerc = data.getStringExtra("productPerc");
                    String produtPeso = data.getStringExtra("productPeso");
                    setVariable(produtPerc);
                    answer = setVariable(produtPeso);
                    placePending(answer);
                }
                break;
            case 101:
                    // Gallery pick: the URI is resolved to a file path and the image is sent back
                    // as Base64.
                    answer = mutl.getBase64(getPathFromUri(data), 150, false);
                    placePending(answer);
                break;
            case 102:
                    String picturePath = getPathFromUri(data);
                    mutl.pLog("upload 1");
                    answer = mutl.getBase64(picturePath, 500, false);
                    mutl.pLog("upload 2");
                    placePending(answer);
                break;
            case 103:
                    mutl.pLog("File is:" + imageFileReciever);
                    // Camera result from runTimeSnap: the photo at imageFileReciever is encoded
                    // and then deleted.
                    answer = mutl.getBase64(imageFileReciever, 500, true);
                    placePending(answer);
                    mutl.delFile(imageFileReciever);
                break;
            case 104:
                    Uri uri = data.getData();
                    String path = uri.getPath();
                    File file = new File(path);
                    // Size is in KB, so the limit is 10240 KB; a 15000 KB file shows the toast and
                    // leaves answer empty.
                    long file_size = file.length() / 1024;
                    if (file_size > (1024*10)) {
                        showDalert("File Error","Maximum of 10MB per file",false);
                    }else{
                        answer = mutl.fileTo64(path,uri);
                    }
                    //get filename
                    JSONObject jParams;String fnData = "{filename:'',data:''}";
                    String filename = uri.getLastPathSegment();
                    try{
                        jParams = new JSONObject(fnData);
                        jParams.put("filename",filename);
                        jParams.put("data",answer);
                        fnData = jParams.toString();
                    }catch(Exception e){
                        mutl.pLog("File Upload Error:" + e.getMessage());
                    }
                    placePending(fnData);
                break;

        }
    }

    /**
     * With getVar "true", returns all stored variables as one JSON object. Otherwise it stores
     * value under VariableName with single quotes removed and returns the stored text: value
     * "it's" is stored and returned as "its". Missing keys are logged and give "".
     */
    public String setVariable(String jString){
        JSONObject jParams;
        String VariableName="";
        String value="";
        String getVar = "";
        String res = "";
        Boolean getAll =false;
        try {
            jParams = new JSONObject(jString);
            getVar = jParams.getString("getVar");
            if (getVar.equals("true")){
                getAll = true;
            }else {
                value = jParams.getString("value");
                VariableName = jParams.getString("VariableName");
                res = value.replace("'", "");
                varCollections.put(VariableName, res);
            }
        }catch(Exception e){
            mutl.pLog("Error runform:" + e.getMessage());
        }
        if (getAll){
            res = new JSONObject(varCollections).toString();
            if (res == null){res = "";}
        }

        return res;
    }

    /**
     * Looks up the DATA column of the picked URI; returns "" when the cursor has no row or no such
     * column.
     */
    private String getPathFromUri(Intent data) {
        Uri uri = data.getData();
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        int column = cursor.getColumnIndex(projection[0]);
        String filePath = "";
        if (cursor.moveToFirst() && column >= 0) {
            filePath = cursor.getString(column);
        }
        cursor.close();
        return filePath;
    }

    public void hidePB(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbar.setVisibility(View.GONE);
            }
        });
    }

    public void showLog(){
        logTxt.setVisibility(View.VISIBLE);
    }

	/**
	 * Sends one text message to "phone" with body "msg"; returns "ok" or, on any exception, shows
	 * a toast and returns "error".
	 */
	public String sendSMSNow(String jData) {
        String result = "ok";
        try {
            JSONObject jDataj = new JSONObject(jData);
            String Phone = jDataj.getString("phone");
            String Message = jDataj.getString("msg");
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(Phone, null, Message, null, null);
        }catch(Exception e){
            showDalert("Message Error","Message Not Sent",false);
            mutl.pLog("Error");
            result = "error";
        }
        return result;
    }

    /**
     * Starts BillingActivity with the raw JSON and an action chosen from "type": 22 gives
     * "onetime", 21 gives "consume", and any other number gives a null action. The result comes
     * back under request code 14.
     */
    public void eventInAppBillingProcess(String jData) {
        mutl.pLog("Billing starts");
        String action = null;
        String typeText = "";
        try {
            JSONObject jDataj = new JSONObject(jData);
            jDataj.getString("pID");
            typeText = jDataj.getString("type");
        }catch(Exception e){
            mutl.pLog("Error runform:" + e.getMessage());
        }
        int type = Integer.parseInt(typeText);
        switch(type){
            case 22:
                action = "onetime";
                break;
            case 21:
                action = "consume";
                break;
        }
        Intent intent = new Intent(this, BillingActivity.class);
        intent.putExtra("billparameters", jData);
        intent.putExtra("action", action);
        startActivityForResult(intent, 14);
    }

    public void eventSetSound(String jData) {
        String mType = "";
        try {
            JSONObject jDataj = new JSONObject(jData);
            if (jDataj.has("type")) {
                mType = jDataj.getString("type");
            }
        }catch(JSONException e){
            mType = "";
        }
        // Type codes 18, 19 and 20 select the click, ding and error2 raw sounds. Any other number
        // is kept as text and used directly as the resource name.
        int type = Integer.parseInt(mType);
        switch(type){
            case 18:
                mType = "click";
                break;
            case 19:
                mType = "ding";
                break;
            case 20:
                mType = "error2";
                break;
        }
        Notification.Builder builder = new Notification.Builder(this);
        builder.setAutoCancel(true);
        int resID=getResources().getIdentifier(mType , "raw", getPackageName());
        MediaPlayer mediaPlayer=MediaPlayer.create(this, resID);
        // The player releases itself when playback ends, so no reference has to be kept.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        mediaPlayer.start(); // no need to call prepare(); create() does that for you
    }

    /**
     * Captures the window's root view, saves it as a JPEG at quality 50, converts it to Base64,
     * and writes it into F_103 of the DT_1003 row with recID. The temporary file is deleted both
     * before and after.
     */
    public void takeScreenshot(String ParName,String recID){
        try {
            String mPath = Environment.getExternalStorageDirectory().toString() + "/screenshot.jpg";
            mutl.delFile(mPath);
            // create bitmap screen capture
            View rootView = getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            File imageFile = new File(mPath);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 50;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();outputStream.close();
            String base64String = mutl.getBase64(mPath,100,false);
            mutl.delFile(mPath);
            // recID is parsed as a long, so a non-numeric id throws before the SQL runs and the
            // catch logs it.
            String sql = "Update DT_1003 set F_103='" +  base64String +"'where rec_id=" + Long.parseLong(recID.trim());
            ParTB parTB = new ParTB(this,ParName,"3003");
            parTB.getFromData = true;
            parTB.rawSql("DT_1003",sql,false);
        } catch (Throwable e) {
            mutl.pLog(e.getMessage());
        }
    }

	public void animate(WebView wv,String animType){
        Integer tFormat;
        // An empty type becomes "0". Codes 2 to 6 pick specific animations, and every other code
        // uses bottomdrawer.
        if (animType.length() == 0){animType="0";}
        tFormat = Integer.valueOf(animType);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Ending the entrance animation hides the overlay that newForm showed for a second
                // or later form.
                if (guidCollections.size()>0) {
                    RelativeLayout loadBlacker = findViewById(R.id.loadBlacker);
                    loadBlacker.setVisibility(View.GONE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                mutl.pLog("Repeat Anim");
            }
        };
        Animation anim;
        switch(tFormat){
            case 2:anim = AnimationUtils.loadAnimation(this.getBaseContext(), android.R.anim.slide_in_left);break;
            case 3:anim = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.righttoleft);break;
            case 4:anim = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.topdrawer);break;
            case 5:anim = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.bottomdrawer);break;
            case 6:anim = AnimationUtils.loadAnimation(this.getBaseContext(), android.R.anim.fade_in);break;
            default:anim = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.bottomdrawer);break;
        }
        anim.setAnimationListener(listener);
        wv.startAnimation(anim);
    }

    /**
     * Resets loadingForm, then removes and destroys every queued form. The i-- after remove(i)
     * keeps the index on the shifted entry so none is skipped. The activity finishes if the only
     * remaining form is a background process.
     */
    private void clearForClosing(){
        loadingForm = false;
        for (int i=0;i<forClosing.size();i++) {
            WvCustom wv = forClosing.get(i);
            if (wv != null) {
                mainLayout.removeView(wv);
                wv.destroy();
            }
            forClosing.remove(i);
            i--;
        }
        if ((guidCollections.size()==1) && (guidCollections.get(0).isBGProcess)){
            mutl.pLog("finish called");
            finish();
        }
    }

    /**
     * Argument order is URL, target path, app file, and mode ("1" registers an app, "2" merges a
     * template).
     */
    public void downloadFileNow(String fURL,String fPath,String ParName,String type){
        new DownloadFileFromURL().execute(new String[]{fURL,fPath,ParName,type});
    }

    /**
     * Downloads on a worker thread while the progress dialog built by onCreateDialog is shown,
     * then post-processes by mode. UI changes from the worker are posted with runOnUiThread or
     * runScript.
     */
    public class DownloadFileFromURL extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                String dLPath = f_url[1];
                String makeApp = f_url[2];
                Integer dMode  = Integer.valueOf(f_url[3]);
                URLConnection conection = url.openConnection();
                conection.connect();
                int lenghtOfFile = conection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);
                OutputStream output = new FileOutputStream(dLPath);
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is a percentage of the reported length: 512 of 2048 bytes publishes
                    // "25".
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                switch(dMode){
                    case 1:
                            // Mode 1 adds the downloaded app's path to DT_3002 of MyApps.makeapp
                            // with rec_id one past the current row count (4 rows give 5), then
                            // reloads the app list on the UI thread.
                            ParTB dtParTB = new ParTB(serverConnector.pageHolder, mutl.parPath + "MyApps.makeapp", "3001");
                            String strSQL = "Insert into DT_3002 (rec_id,F_3002,F_3003,F_3004,F_3005) values(";
                            Integer counter = dtParTB.getRecCount("DT_3002");
                            String val = "" + (counter + 1) + "," + mutl.Q(makeApp) + ",'','','')";
                            dtParTB.rawSql("DT_3002", strSQL + val, false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reloadapp(mutl.parPath + "MyApps.makeapp");
                                }
                            });
                        break;
                    case 2:
                            // Mode 2 treats the downloaded file itself as the template app file.
                            extractPageTemplate(dLPath);
                        break;
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }

        /**
         * Runs on the worker thread. For each DT_1003 row it sends that form's rows, its DT_1004
         * sections, and the DT_1005 objects whose F_19 is one of those sections to addFromTemplate
         * in wvTemplateCaller. Afterwards it closes and deletes the template file, reloads visible
         * "1002" forms, and retires the caller form.
         */
        private void extractPageTemplate(String ParName){
            // Set first so that the newForm calls made by reloadByForm do not flush forClosing
            // during the merge.
            runningTemplate = true;
            dbConnDict.addToDict(ParName,"");
            ParTB templateParTB = new ParTB(serverConnector.pageHolder, ParName, "3001");
            templateParTB.getFromData = true;
            ParTB templateHead = new ParTB(serverConnector.pageHolder, ParName, "3001");
            templateHead.getFromData = true;
            templateHead.openByWhere("DT_1003","","","");
            templateHead.db_rs.moveToFirst();
            while(!templateHead.db_rs.isAfterLast()) {
                String fID = templateHead.RecID().toString();
                String SQLJ = " F_19 in (SELECT rec_id FROM DT_1004 where F_14='" + fID + "')";
                JSONArray tpForms = tableRows(templateParTB, "DT_1003", "rec_id=" + fID);
                JSONArray tpSections = tableRows(templateParTB, "DT_1004", "F_14=" + fID);
                JSONArray tpObjects = tableRows(templateParTB, "DT_1005", SQLJ);
                JSONObject jTP = new JSONObject();
                try {
                    jTP.put("tpForms", tpForms);
                    jTP.put("tpSections", tpSections);
                    jTP.put("tpObjects", tpObjects);
                }catch(Exception e){
                }
                runScript("javascript:addFromTemplate(" + jTP + ");", wvTemplateCaller);
                templateHead.db_rs.moveToNext();
            }
            dbConnDict.closeConnection(ParName);
            mutl.delFile(ParName);
            reloadByForm("1002");
            forClosing.add(wvTemplateCaller);
            guidCollections.remove(wvTemplateCaller);
            mutl.pLog("try TemplateCaller:" + wvTemplateCaller.FormID);
            if (wvTemplateCaller == null){
                mutl.pLog("Stage null:");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Visibility is changed on the UI thread because this method runs in
                    // doInBackground.
                    wvTemplateCaller.setVisibility(View.INVISIBLE);
                }
            });
            runningTemplate = false;
        }

        /**
         * Returns each matching row as a JSON object of column name to string value, closing the
         * table afterwards. On an error it logs and returns the rows collected so far.
         */
        private JSONArray tableRows(ParTB parTB,String tableName,String filter){
            parTB.openByWhere(tableName,filter,"","");
            JSONArray res = new JSONArray();
            try {
                parTB.db_rs.moveToFirst();
                while (!parTB.db_rs.isAfterLast()) {
                    JSONObject jRec = new JSONObject();
                    for (int i = 0; i < parTB.db_rs.getColumnCount(); i++) {
                        String fieldName = parTB.db_rs.getColumnName(i);
                        jRec.put(fieldName, parTB.retValueString(fieldName));
                    }
                    res.put(jRec);
                    parTB.db_rs.moveToNext();
                }
                parTB.DBClose();
            }catch(Exception e){
                mutl.pLog("Error gettbf:"+e.getMessage());
            }
            return res;
        }

            /**
             * Updating progress bar
             */
            @Override
            protected void onProgressUpdate(String... progress) {
                pDialog.setProgress(Integer.parseInt(progress[0]));
            }

            @Override
            protected void onPostExecute(String file_url) {
                dismissDialog(progress_bar_type);
            }
        }

        private ProgressDialog pDialog;
        /**
         * Dialog id shared by showDialog, onCreateDialog and dismissDialog for the download
         * progress.
         */
        public static final int progress_bar_type = 0;

        @Override
        protected Dialog onCreateDialog(int id) {
            switch (id) {
                case progress_bar_type:
                    pDialog = new ProgressDialog(this);
                    pDialog.setMessage("Downloading file. Please wait...");
                    pDialog.setIndeterminate(false);
                    pDialog.setMax(100);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pDialog.setCancelable(true);
                    pDialog.show();
                    return pDialog;
                default:
                    return null;
            }
        }

}
