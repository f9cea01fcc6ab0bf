/*
 * Shows a purchase prompt with a cancel button and a buy button, and hands the outcome back to the
 * activity that started it. Every path reads the "billparameters" JSON string extra from the
 * launching intent. The buy button starts a purchase of the "pID" product through the
 * BillingProcessor. The library then calls back into onProductPurchased or onBillingError. Each
 * outcome, and cancelling, ends the activity with a "status" extra plus "productPerc" and
 * "productPeso" extras, each a setvariable command text carrying the bought amount on success and
 * 0 otherwise.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.quadano.pmmesat.R;

import org.json.JSONObject;

public class BillingActivity extends Activity implements BillingProcessor.IBillingHandler{
    /**
     * Created in onCreate and released in onDestroy; it also receives forwarded activity results
     * so it can finish the purchase flow.
     */
    BillingProcessor bp;
    Button cancel;

    private View view;
    Button yes;

    public MyUtils mutl = new MyUtils();

    /**
     * Product id read from the "billparameters" JSON; it stays null if parsing fails before the
     * key is read.
     */
    String pID = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        cancel =  findViewById(R.id.btnCancel);
        yes =  findViewById(R.id.btnYes);

        // Passing this activity as the handler is what routes the purchase outcome back to
        // onProductPurchased and onBillingError.
        bp = new BillingProcessor(this, "YOUR_LICENSE_KEY", this);

        //CANCEL
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String productPerc = "";
                String productPeso = "";

                Intent data = new Intent();
                mutl.pLog("BUY: CANCEL");
                // If the JSON can't be parsed or a key is missing, the error is logged, the names
                // stay empty strings, and a result is still returned.
                String billParams = getIntent().getExtras().getString("billparameters");
                try {
                    JSONObject jObj = new JSONObject(billParams);
                    productPerc = jObj.getString("productPerc");
                    productPeso = jObj.getString("productPeso");

                } catch (Exception e) {
                    mutl.pLog("Error runform:" + e.getMessage());
                }

                data.putExtra("status", "error");
                // The name is spliced in without quoting; for example productPerc "perc1" gives
                // "{method:'setvariable',VariableName:perc1, value:0,getVar:false}".
                data.putExtra("productPerc", "{method:'setvariable',VariableName:" + productPerc + ", value:0,getVar:false}");
                data.putExtra("productPeso", "{method:'setvariable',VariableName:" + productPeso + ", value:0,getVar:false}");
                // RESULT_OK is used even for a cancel, so the caller must tell outcomes apart by
                // the "status" extra ("error" here).
                setResult(RESULT_OK, data);
                finish();
            }
        });


        //YES
          yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When one-time purchases aren't supported the click does nothing and the prompt
                // stays open.
                if (bp.isOneTimePurchaseSupported() )
                {
                    try {
                        JSONObject jObj = new JSONObject(getIntent().getExtras().getString("billparameters"));
                        pID = jObj.getString("pID");

                    }catch (Exception e){}

                    // Only starts the flow; the outcome arrives later through onProductPurchased
                    // or onBillingError, after onActivityResult hands the purchase screen's result
                    // to bp.
                    bp.purchase(BillingActivity.this, pID);

                    mutl.pLog("BILLING : PROCESSING");
                }

            }
        });
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

        String amtPerc = "";
        String amtPeso = "";

        mutl.pLog("BUY: SUCCESS");

        try {
            JSONObject jObj = new JSONObject(getIntent().getExtras().getString("billparameters"));
            pID = jObj.getString("pID");

        }catch (Exception e){}

        // Consumption happens only when this extra equals "consume"; any other value leaves the
        // product owned.
        String action = getIntent().getExtras().getString("action");
        if (action.equals("consume"))
        {
            //consume item so that it can be repurchased
            bp.consumePurchase(pID);
            mutl.pLog("BILLING : CONSUMED " + pID);
        }
        else
        {
            mutl.pLog("BILLING : PURCHASED");
        }

        Intent data = new Intent();

        String productPerc = "";
        String productPeso = "";
        // The parameters are parsed again here for the variable names and amounts; a missing
        // amount leaves an empty string after "value:".
        String billParams = getIntent().getExtras().getString("billparameters");
        try {
            JSONObject jObj = new JSONObject(billParams);
            productPerc = jObj.getString("productPerc");
            productPeso = jObj.getString("productPeso");
            amtPerc = jObj.getString("amtPerc");
            amtPeso = jObj.getString("amtPeso");

        } catch (Exception e) {
            mutl.pLog("Error runform:" + e.getMessage());
        }

        mutl.pLog("NEED:" + productPerc);
        mutl.pLog("NEED:" + productPeso);

        data.putExtra("status", "ok");
        // For example productPerc "perc1" with amtPerc "5" yields
        // "{method:'setvariable',VariableName:perc1, value:5,getVar:false}".
        data.putExtra("productPerc", "{method:'setvariable',VariableName:" + productPerc + ", value:" + amtPerc + ",getVar:false}");
        data.putExtra("productPeso", "{method:'setvariable',VariableName:" + productPeso + ", value:" + amtPeso + ",getVar:false}");
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

        String productPerc = "";
        String productPeso = "";

        Intent data = new Intent();
        // The result built below has the same shape as a cancel.
        mutl.pLog("BUY: ERROR CODE " + errorCode + "THROWABLE " + error);

        String billParams = getIntent().getExtras().getString("billparameters");
        try {
            JSONObject jObj = new JSONObject(billParams);
            productPerc = jObj.getString("productPerc");
            productPeso = jObj.getString("productPeso");

        } catch (Exception e) {
            mutl.pLog("Error runform:" + e.getMessage());
        }

        data.putExtra("status", "error");
        data.putExtra("productPerc", "{method:'setvariable',VariableName:" + productPerc + ", value:0,getVar:false}");
        data.putExtra("productPeso", "{method:'setvariable',VariableName:" + productPeso + ", value:0,getVar:false}");

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBillingInitialized() {}

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to the billing flow; only
        // other results fall through to the default handling.
        if(!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Release lets the processor drop its billing connection before the activity goes away.
        if(bp != null)
            bp.release();

        super.onDestroy();
    }




}
