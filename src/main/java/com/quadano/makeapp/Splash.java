/*
 * Splash screen that sets up the app's local data files before handing off to PageHolder. onCreate
 * asks for storage permission through getPermission; once write access is granted, initPars runs,
 * then PageHolder starts and this activity finishes. initPars creates working folders, copies
 * bundled .makeapp files from assets, and merges chosen tables from each working file into a fresh
 * asset copy. checkAppVersion sets the shared mergeMA and mergeBase paths, so it must run before
 * mergeTable and getFromBase.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.dictionaries.DBConnDict;
import com.quadano.pmmesat.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class Splash extends Activity {
	Button b;
	private DBConnDict dbConnDict;
	public MyUtils mutl = new MyUtils();
	private String mergeMA = "";
	private String mergeBase = "";

	/**
	 * Runs synchronously before PageHolder opens. The "pmmesat" merge runs only when the stored
	 * version is non-empty and differs from the installed versionName. The "perc vault" merge at
	 * the end runs on every launch.
	 */
	private void initPars() {
		MakeApp ma = (MakeApp) getApplicationContext();
		dbConnDict = ma.dbConnDict;

		mutl.thisActivity = this;

		DirCheckMake(mutl.parPath);
		DirCheckMake(mutl.imgPath);
		DirCheckMake(mutl.exportPath);
		DirCheckMake(mutl.pageTemplatePath);



		// systemcore.makeapp is deleted on every launch and then copied again from assets below.
		mutl.delFile(mutl.parPath + "systemcore.makeapp");
		PackageInfo pInfo;
		String current = "";

		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			current = pInfo.versionName;
		} catch (Exception e) {

		}

		String prev = getAppVer();
		mutl.pLog("version is:" + prev);

		// An empty stored version marks a first install. The working pmmesat file is removed and
		// the current version saved, so the upgrade branch below is skipped.
		if (prev.trim().length() == 0) {
			mutl.delFile(mutl.parPath + "pmmesat.makeapp");
			setVer(current);
			mutl.pLog("New Install");
		}
		mutl.pLog("current:" + current);

		mutl.copyAssets("systemcore.makeapp", "systemcore.makeapp", mutl.parPath);
		mutl.copyAssets("pmmesat.makeapp", "pmmesat.makeapp", mutl.parPath);
		mutl.copyAssets("perc vault.makeapp", "perc vault.makeapp", mutl.parPath);
		dbConnDict.addToDict(mutl.dbCoreKey, "");
		ParTB tCore = new ParTB(this, mutl.dbCoreKey, "1001");
		ma.coreVersion = tCore.getCoreVersion();

		// Example: stored "1.2", installed "1.3" takes this branch; the new version is saved only
		// after all the merges and the file swap.
		if ( (!prev.equals(current)) && (prev.trim().length() > 0)) {
			checkAppVersion("pmmesat");
			mergeTable("3006", true);
			mergeTable("3007", true);
			mergeTable("3012", true);
			mergeTable("3022", true);
			mergeTable("3033", true);
			mergeTable("3065", true);
			mergeTable("3114", true);
			mergeTable("3115", true);
			mergeTable("3138", true);
			mergeTable("3202", true);
			mergeTable("3037", true);
			mergeTable("3005", true);
			mergeTable("3009", true);
			mergeTable("3014", true);
			mergeTable("3048", true);
			mergeTable("3056", true);
			mergeTable("3064", true);
			mergeTable("3088", true);
			mergeTable("3092", true);
			mergeTable("3094", true);
			mergeTable("3100", true);
			mergeTable("3103", true);
			mergeTable("3106", true);
			mergeTable("3110", true);
			mergeTable("3111", true);
			mergeTable("3112", true);
			mergeTable("3116", true);
			mergeTable("3117", true);
			mergeTable("3123", true);
			mergeTable("3129", true);
			mergeTable("3139", true);
			mergeTable("3140", true);
			mergeTable("3148", true);
			mergeTable("3151", true);
			mergeTable("3152", true);
			mergeTable("3154", true);
			mergeTable("3157", true);
			mergeTable("3167", true);
			mergeTable("3180", true);
			mergeTable("3182", true);
			mergeTable("3184", true);
			mergeTable("3187", true);
			mergeTable("3189", true);
			mergeTable("3198", true);
			mergeTable("3199", true);
			getFromBase();

			setVer(current);
			mutl.pLog("Version Updated:" + current);
		}

		checkAppVersion("perc vault");
		mergeTable("3002", true);
		mergeTable("3018", true);
		getFromBase();

	}

	/**
	 * Returns "" when "appver" has never been saved, which initPars treats as a new install.
	 */
	public String getAppVer() {
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getString("appver", "");
	}

	public void setVer(String ver) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("appver", ver);
		ed.commit();
	}

	private void dummyTester() {
		// 46800000 ms gives hms "780 min, 0 sec" and hours 13, minutes 0, seconds 0.
		long milliseconds = Long.valueOf("46800000");
		String hms = String.format("%d min, %d sec",
				TimeUnit.MILLISECONDS.toMinutes(milliseconds),
				TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
		);
		int seconds = (int) (milliseconds / 1000) % 60;
		long minutes = (milliseconds / (1000 * 60)) % 60;
		long hours = (milliseconds / (1000 * 60 * 60)) % 24;
		mutl.pLog(MyUtils.milliToHr("46800000"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// This array only feeds the log line in getPermission's granted branch on the first call.
		int[] grantResults = {PackageManager.PERMISSION_GRANTED};
		getPermission(permissions, grantResults);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// a cancelled request delivers empty result arrays
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Calls getPermission again, which re-checks write access and continues into initPars.
			getPermission(permissions, grantResults);
		}
	}

	/**
	 * Only WRITE_EXTERNAL_STORAGE is checked. If it is missing, all five permissions are requested
	 * with request code 1 and nothing else happens until onRequestPermissionsResult.
	 */
	public void getPermission(String[] permissions, int[] grantResults) {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE
		};
		int PERMISSION_ALL = 1;
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
		} else {
			//granted
			Log.v("MakeApp", "Permission: " + permissions[0] + "was " + grantResults[0]);

			//Start PageHolder
			Intent intent = new Intent(this, PageHolder.class);
			intent.putExtra("parName", mutl.parPath + "pmmesat.makeapp");

			// Runs before startActivity so the file named in "parName" is prepared first. finish
			// then removes the splash from the back stack.
			initPars();

			startActivity(intent);
			finish();
		}
	}

	void DirCheckMake(String path) {
		//if directory not exists make it
		File dir = new File(path);
		if (!dir.exists()) {
			try {
				dir.mkdirs();
			} catch (ActivityNotFoundException ex) {
				mutl.pLog("Error:" + path);
			}
		}
	}

	/**
	 * Replaces any old Base copy with a fresh asset copy. It stores both paths for mergeTable and
	 * getFromBase and registers them with dbConnDict.
	 */
	private void checkAppVersion(String parName) {
		mutl.delFile(mutl.parPath + parName + "Base.makeapp");
		mutl.copyAssets(parName + ".makeapp", parName + "Base.makeapp", mutl.parPath);

		mergeMA = mutl.parPath + parName + ".makeapp";
		mergeBase = mutl.parPath + parName + "Base.makeapp";
		dbConnDict.addToDict(mergeMA, "");
		dbConnDict.addToDict(mergeBase, "");
	}

	/**
	 * Both connections are closed before the files are touched. The base copy then takes the
	 * working file's name, and the final delete targets the old base path.
	 */
	private void getFromBase() {
		// replace the working file with the merged base copy
		dbConnDict.closeConnection(mergeBase);
		dbConnDict.closeConnection(mergeMA);
		mutl.delFile(mergeMA);
		new File(mergeBase).renameTo(new File(mergeMA));
		mutl.delFile(mergeBase);
	}

	/**
	 * Every call passes killFirst true, so the base table is emptied and refilled with the working
	 * file's rows. An empty source table yields no inserts, because the cursor is past its last
	 * row right after moveToFirst.
	 */
	private void mergeTable(String tblName, Boolean killFirst) {
		// copy every row of the table from the working file into the base copy
		ParTB tb1 = new ParTB(this, mergeMA, tblName);
		ParTB tb2 = new ParTB(this, mergeBase, tblName);
		tb1.forceData = true;
		if (killFirst) {
			tb2.rawSql(tblName, "delete from DT_" + tblName, false);
		}

		tb1.openByWhere("DT_" + tblName, "", "", "");
		tb1.db_rs.moveToFirst();
		while (!tb1.db_rs.isAfterLast()) {
			int colCount = tb1.db_rs.getColumnCount();
			String f = "", v = "";
			for (int kk = 0; kk < colCount; kk++) {
				String fName = tb1.db_rs.getColumnName(kk);

				String fVal = tb1.retValueString(fName);
				f = f + "," + fName;
				v = v + "," + mutl.Q(fVal);
			}
			// Names and values are built with a leading comma that substring(1) strips. For
			// example, columns id and name give "Insert into DT_3006 (id,name) values(...)", with
			// each value passed through mutl.Q.
			tb2.rawSql(tblName, "Insert into DT_" + tblName + " (" + f.substring(1) + ") values(" + v.substring(1) + ")", false);
			tb1.db_rs.moveToNext();
		}
		tb1.DBClose();

	}

	private void downloadTemplates() {
	}
}
