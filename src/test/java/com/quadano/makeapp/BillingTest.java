/*
 * Drives a page's billing request through BillingActivity, then checks the answer the page gets
 * and the perc and peso variables that result. buy sends the request, follows into the activity,
 * taps one of its buttons and returns the answer once focus is back on the PageHolder. variables
 * then reads both values back through setvariable. Each test starts from a fresh launch.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    PageHolder ph;

    @Before
    public void launch() {
        ph = Start.launch();
    }

    /** The page asks to buy gold; the user taps a button of BillingActivity. */
    String buy(String type, String button) throws Exception {
        // The answer stays null until the activity closes. pID 'gold' must match the sku that
        // setPaid marks, or the paid case would not apply.
        Start.Answer a = Start.send(ph, "{method:'billing', pID:'gold', type:'" + type
                + "', productPerc:'perc', productPeso:'peso', amtPerc:'5', amtPeso:'50'}");
        Start.follow(ph);
        assertTrue(Start.front instanceof BillingActivity);
        // Running the activity for 100 ms before the assertNull shows that opening it alone gives
        // no answer.
        Start.finishFront(ph, Duration.ofMillis(100));
        assertNull(a.value);
        Start.tap(button);
        Start.finishFront(ph, Duration.ofMillis(100));
        // After the tap the activity must finish and hand the front back to the same PageHolder.
        assertEquals(ph, Start.front);
        return a.value;
    }

    String variables() throws Exception {
        // getVar:true answers with a JSON object of every variable; perc and peso are the names
        // given as productPerc and productPeso in buy.
        JSONObject all = new JSONObject(Start.send(ph, "{method:'setvariable', getVar:true}").value);
        return all.getString("perc") + "/" + all.getString("peso");
    }

    @Test
    public void cancelSetsBothVariablesToNothingPaid() throws Exception {
        // With nothing paid, cancelling answers "0" and sets both variables to 0.
        assertEquals("0", buy("22", "btnCancel"));
        assertEquals("0/0", variables());
    }

    @Test
    public void yesWithNothingPaidEndsTheSameWay() throws Exception {
        assertEquals("0", buy("22", "btnYes"));
        assertEquals("0/0", variables());
    }

    @Test
    public void aPaidItemSetsTheAmountsAndIsConsumed() throws Exception {
        // Marking gold as owned makes the purchase succeed, so the answer is amtPeso (50) and the
        // variables become amtPerc/amtPeso, 5/50.
        Start.billing.setPaid("com.quadano.pmmesat", "gold");
        assertEquals("50", buy("21", "btnYes"));
        assertEquals("5/50", variables());
        // An empty owned-item list afterwards shows that the app consumed the purchase.
        assertTrue(Start.billing.getPurchases(3, "com.quadano.pmmesat", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }
}
