/*
 * Shows the prepayment held in the session and lets the driver pay it in full or in part. The
 * amount and details are filled on resume and again on event 9; the screen closes as soon as the
 * session has no prepayment. Either button sends its type code with the stored order id and then
 * asks for an update.
 */
package com.braladex.taxi.activity;

import core.AppContext;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import driver.orders.OrderStatusResponse;
import driver.orders.AppEvent;
import com.braladex.taxi.R;

import com.google.android.material.button.MaterialButton;

public class PrepaymentActivity extends BaseActivity {

    TextView amountText;
    TextView dueText;
    MaterialButton fullPayButton;
    MaterialButton partPayButton;

    /**
     * Stays 0 until showPayment has run, and pay does nothing while it is 0.
     */
    int paymentId=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepayment);

        amountText=findViewById(R.id.amount_text);
        dueText=findViewById(R.id.description_text);

        fullPayButton=findViewById(R.id.pay_full_button);
        fullPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-pay button sends type 4 and the part-pay button sends type 3.
                pay(4);
            }
        });
        partPayButton=findViewById(R.id.pay_part_button);
        partPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay(3);
            }
        });

        AppContext.sounds.play(R.raw.prepayment);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(AppContext.session.prepayment ==null){
            //нет условий
            this.onBackPressed();
            return;
        }

        //инициализируем условия для оплаты
        showPayment();
    }

    @Override
    public void onEvent(AppEvent e) {
        super.onEvent(e);
        switch(e.type) {
            case 9:
                showPayment();
                break;
        }
    }

    private void pay(int type){
        if(AppContext.session.prepayment ==null){
            //нет условий
            this.onBackPressed();
            return;
        }

        if(paymentId==0)
            return;

        AppContext.client.requestPrepayment(type, paymentId);
        // Asks for fresh status so a changed or cleared prepayment arrives as event 9 and
        // refreshes or closes this screen.
        AppContext.client.requestUpdate(false);
    }

    private void showPayment(){
        OrderStatusResponse.Prepayment payment= AppContext.session.prepayment;

        if(payment==null){
            this.onBackPressed();
            return;
        }
        // pay() sends this orderId, not the displayed amount.
        paymentId=payment.orderId;
        // Amount shown with the session currency, e.g. 500 and its currency label.
        this.amountText.setText(String.format("%d %s", payment.amount, AppContext.session.currency));
        dueText.setText(String.format(getString(R.string.prepayment_details), payment.orderInfo));
    }
}
