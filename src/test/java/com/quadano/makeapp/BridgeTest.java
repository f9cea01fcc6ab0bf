/*
 * Exercises the JSON messages a page sends to PageHolder: opening, closing and reloading forms,
 * confirm and alert dialogs, variables, preferences, the log and the back key. Each test launches
 * afresh and keeps the first form as start. send returns only the immediate answer. openDesigner
 * stacks form 1002 on top, so tests can check caller links, the form stack in guidCollections and
 * which form is current.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quadano.pmmesat.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    PageHolder ph;
    WvCustom start;

    @Before
    public void launch() {
        ph = Start.launch();
        // The form shown right after launch; caller, reload and runjscaller results are compared
        // against it.
        start = ph.getCurrentForm();
    }

    String send(String message) {
        // Gives only the value present right away; for messages that wait on a dialog it is null,
        // so those tests keep the Answer itself.
        return Start.send(ph, message).value;
    }

    WvCustom openDesigner() {
        send("{method:'newform', FormID:'1002', RecID:'1', layoutType:'3'}");
        return ph.getCurrentForm();
    }

    @Test
    public void newformStacksAFormAndCloseformClosesIt() {
        WvCustom second = openDesigner();
        assertEquals("1002", second.FormID);
        // The new form records the guid of the form that opened it; reloadcaller and runjscaller
        // act on that form.
        assertEquals(start.FormGuid, second.callingFormGuid);
        assertEquals("", send("{method:'closeform'}"));
        // Closing answers an empty string, sets the form to GONE and makes the caller current
        // again.
        assertEquals(View.GONE, second.getVisibility());
        assertEquals(start, ph.getCurrentForm());
    }

    @Test
    public void withoutParNamePageHolderOpensMyAppsMadeFromNew() {
        // Started with a formID but no ParName, PageHolder opens MyApps.makeapp under parPath, and
        // that file starts with no rows in DT_3002.
        PageHolder apps = Robolectric.buildActivity(PageHolder.class, new Intent().putExtra("formID", "1")).setup().get();
        assertEquals(apps.mutl.parPath + "MyApps.makeapp", apps.getCurrentForm().ParName);
        assertEquals("0", SplashTest.value("MyApps.makeapp", "select count(*) from DT_3002"));
    }

    @Test
    public void aSizeChangeSetsTheBodyHeight() {
        // The new height, 321, goes straight into setBodyHeight on the page.
        start.onSizeChanged(100, 321, 0, 0);
        assertEquals("javascript:setBodyHeight(321);", shadowOf(start).getLastLoadedUrl());
    }

    @Test
    public void theLoadBlackerAndTheProgressBarCoverLoading() {
        // Calling newForm directly leaves the load unfinished, so the blacker can be seen before
        // settle runs it. The new form sits at index 1, after start.
        ph.newForm(start.ParName, "1002", "1", "", start.FormGuid, "", "", "5", false);
        WvCustom wv = ph.guidCollections.get(1);
        assertEquals(View.VISIBLE, ph.findViewById(R.id.loadBlacker).getVisibility());
        // The progress bar shows once the page starts loading; settle runs the load to its end,
        // which hides both the bar and the blacker.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "file:///android_asset/", null);
        assertEquals(View.VISIBLE, ph.pbar.getVisibility());
        Start.settle(ph);
        assertEquals(View.GONE, ph.pbar.getVisibility());
        assertEquals(View.GONE, ph.findViewById(R.id.loadBlacker).getVisibility());
    }

    @Test
    public void aBackgroundFormIsInvisible() {
        // isBgProcess opens the form INVISIBLE and leaves start as the current form.
        send("{method:'newform', FormID:'1002', isBgProcess:true}");
        assertEquals(View.INVISIBLE, ph.guidCollections.get(1).getVisibility());
        assertEquals(start, ph.getCurrentForm());
    }

    @Test
    public void confirmKeepsTheAnswerUntilYesIsTapped() {
        // The confirm answer stays null while the dialog shows; tapping Yes answers "true" and
        // hides the dialog.
        Start.Answer a = Start.send(ph, "{method:'confirm', title:'Sure?', msg:'Go on'}");
        assertNull(a.value);
        assertEquals(View.VISIBLE, ph.dAlert.getVisibility());
        assertEquals("Go on", ph.msgText.getText().toString());
        ph.findViewById(R.id.btnYes).performClick();
        assertEquals("true", a.value);
        assertEquals(View.GONE, ph.dAlert.getVisibility());
    }

    @Test
    public void backKeyClosesTheLogFirstThenAnswersTheConfirmNo() {
        send("{method:'showlog'}");
        Start.Answer a = Start.send(ph, "{method:'confirm', title:'Sure?', msg:'Go on'}");
        // The first back press only hides the open log and leaves the confirm pending; the second
        // answers it with "false".
        ph.onBackPressed();
        assertEquals(View.GONE, ph.logTxt.getVisibility());
        assertNull(a.value);
        ph.onBackPressed();
        assertEquals("false", a.value);
    }

    @Test
    public void alertShowsTheToast() {
        // An alert answers at once with an empty string and shows its message in a toast rather
        // than in the dialog.
        assertEquals("", send("{method:'alert', title:'Hi', msg:'Saved'}"));
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Saved", ((TextView) toast.findViewById(R.id.msgText)).getText().toString());
        assertEquals(View.GONE, ph.dAlert.getVisibility());
    }

    @Test
    public void setvariableKeepsEachVariableAndGetVarGivesThemAll() throws Exception {
        assertEquals("1", send("{method:'setvariable', VariableName:'a', value:'1', getVar:false}"));
        // A value sent as a quoted string is stored without its quotes: "'two'" gives two.
        assertEquals("two", send("{method:'setvariable', VariableName:'b', value:\"'two'\", getVar:false}"));
        JSONObject all = new JSONObject(send("{method:'setvariable', getVar:true}"));
        assertEquals("1", all.getString("a"));
        assertEquals("two", all.getString("b"));
    }

    @Test
    public void setprefsThenGetregidShowlogGetimeiAndGuidemarker() {
        send("{method:'setprefs', userName:'u', Password:'p', RegID:'R42'}");
        assertEquals("R42", send("{method:'getregid'}"));
        assertEquals("358240051111110", send("{method:'getimei'}"));
        assertEquals("false", send("{method:'guidemarker', guideid:'g1', clear:'true'}"));
        send("{method:'showlog'}");
        assertEquals(View.VISIBLE, ph.logTxt.getVisibility());
        // The log shown by showlog includes the regID stored by setprefs.
        assertTrue(ph.logTxt.getText().toString().contains("regID:R42"));
    }

    @Test
    public void anUnknownMethodIsLoggedAndAnsweredEmpty() {
        assertEquals("", send("{method:'nosuch'}"));
        // An unknown method gets an empty answer, and its name is written to the log.
        assertTrue(ph.logTxt.getText().toString().contains("Unknown method:nosuch"));
    }

    @Test
    public void reloadpageOpensTheDesignerAnew() {
        WvCustom designer = openDesigner();
        send("{method:'reloadpage'}");
        WvCustom now = ph.getCurrentForm();
        assertEquals("1002", now.FormID);
        // The reload builds a new form with a new guid; the old designer is either dropped from
        // the stack or hidden.
        assertFalse(designer.FormGuid.equals(now.FormGuid));
        assertTrue(!ph.guidCollections.contains(designer) || designer.getVisibility() == View.GONE);
    }

    @Test
    public void reloadcallerAndReloadbyformReplaceTheRightForm() {
        openDesigner();
        send("{method:'reloadcaller'}");
        // reloadcaller replaces the calling form: start's guid is no longer found, and a reloaded
        // form 1 is current.
        assertEquals(null, ph.findByGuid(start.FormGuid));
        WvCustom reloaded = ph.getCurrentForm();
        assertEquals("1", reloaded.FormID);
        send("{method:'reloadbyform', FormID:'1002'}");
        // reloadbyform reopens 1002 on top of the reloaded caller, so the stack holds exactly
        // those two forms.
        assertEquals(2, ph.guidCollections.size());
        assertEquals("1002", ph.getCurrentForm().FormID);
        assertEquals(reloaded, ph.guidCollections.get(0));
    }

    @Test
    public void runjscallerRunsTheScriptOnTheCallingForm() {
        openDesigner();
        send("{method:'runjscaller', script:'refresh()'}");
        // The script runs on the caller, not on the designer, wrapped in eventRunJS.
        assertEquals("javascript:eventRunJS('refresh()');", shadowOf(start).getLastLoadedUrl());
    }

    @Test
    public void reloadappReopensTheStartFormAndKillappEndsTheApp() {
        openDesigner();
        send("{method:'reloadapp'}");
        // reloadapp cuts the stack to one new form 1; killapp then empties the stack and finishes
        // the activity.
        assertEquals(1, ph.guidCollections.size());
        assertEquals("1", ph.getCurrentForm().FormID);
        assertFalse(start.FormGuid.equals(ph.getCurrentForm().FormGuid));
        send("{method:'killapp'}");
        assertEquals(0, ph.guidCollections.size());
        assertTrue(ph.isFinishing());
    }

    @Test
    public void aFormOpenedWithMakeShotStoresItsScreenshot() {
        send("{method:'newform', FormID:'1', RecID:'1', makeShot:'true'}");
        // makeShot stores the form's screenshot in F_103 of DT_1003, row 1; a length over 100 only
        // shows that something was stored.
        String shot = SplashTest.value("pmmesat.makeapp", "select F_103 from DT_1003 where rec_id = 1");
        assertTrue(shot.length() > 100);
    }
}
