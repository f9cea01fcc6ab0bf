/*
 * Builds a full-screen web view for one form. The constructor stores the form's values, ties
 * page-load events to PageHolder's progress bar, entry animation and screenshot, sends every
 * JavaScript prompt to the server connector, and loads a page assembled from the form's database
 * rows. A background form is built invisible. jPrompt holds a prompt the connector kept open for a
 * later answer.
 */
package com.quadano.makeapp;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * The web view of one form: it shows the HTML of the form's objects with core.js, and hands the
 * page's messages to PageHolder.serverConnector.
 */
public class WvCustom extends WebView {
    public String FormGuid, ParName, FormID, RecID, callingFormGuid;
    public String designSection, mode, makeShot, layoutType;
    public Boolean isBGProcess;
    public JsPromptResult jPrompt = null;
    private final PageHolder pageHolder;

    public WvCustom(PageHolder tp, String parName, String formID, String recID, String formGuid, String designSection,
                    String callingFGuid, String mode, String makeShot, String layoutType, Boolean isBgProcess) {
        // PageHolder is the Context, so the view lives in that activity.
        super(tp);
        pageHolder = tp;
        ParName = parName;
        FormID = formID;
        RecID = recID;
        FormGuid = formGuid;
        this.designSection = designSection;
        callingFormGuid = callingFGuid;
        this.mode = mode;
        this.makeShot = makeShot;
        this.layoutType = layoutType;
        isBGProcess = isBgProcess;
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // isBgProcess is unboxed here, so it must not be null.
        if (isBgProcess) {
            setVisibility(View.INVISIBLE);
        }
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageHolder.showHidePbar(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageHolder.hidePB();
                pageHolder.animate(WvCustom.this, WvCustom.this.layoutType);
                // makeShot is compared as the text "true"; any other value, null included, takes
                // no screenshot.
                if ("true".equals(WvCustom.this.makeShot)) {
                    pageHolder.takeScreenshot(ParName, FormID);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                pageHolder.serverConnector.sendToServer(WvCustom.this, message, result);
                // Returning true tells WebView the prompt is handled here, so no dialog appears
                // and the page waits until result is answered.
                return true;
            }
        });
        // The asset base URL lets the page's relative core.js load from the app's assets.
        loadDataWithBaseURL("file:///android_asset/", pageHtml(), "text/html", "UTF-8", null);
    }

    /** core.js and the HTML of the form's objects, section by section. */
    private String pageHtml() {
        StringBuilder html = new StringBuilder("<html><head><script src=\"core.js\"></script></head><body>");
        // Takes F_20 of DT_1005 rows whose F_19 is a DT_1004 rec_id, limited to sections whose
        // F_14 equals FormID; ordering by section rec_id, then object rec_id, keeps each section's
        // objects together.
        Cursor c = pageHolder.dbConnDict.getConnection(ParName).rawQuery(
                "select o.F_20 from DT_1005 o join DT_1004 s on o.F_19 = s.rec_id where s.F_14 = ? order by s.rec_id, o.rec_id",
                new String[]{FormID});
        while (c.moveToNext()) {
            html.append(c.getString(0));
        }
        c.close();
        return html.append("</body></html>").toString();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Every size change passes the new height to PageHolder, including the first layout, when
        // the old size is 0.
        pageHolder.setBodyHeight(this, h);
    }
}
