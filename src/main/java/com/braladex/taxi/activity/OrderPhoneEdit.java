/*
 * Lets the driver enter the client's phone for session.phoneRequest, optionally prefilled. On
 * confirm it stores the trimmed number, sends it as packet 36, asks for a fresh status and closes.
 */
package com.braladex.taxi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.braladex.taxi.R;

import core.AppContext;

/** The client's phone for session.phoneRequest; confirming sends it, and the server makes the order. */
public class OrderPhoneEdit extends BaseActivity {
    /** edit: show the phone already in the request. */
    public static void start(Context context, boolean edit) {
        context.startActivity(new Intent(context, OrderPhoneEdit.class).putExtra("edit", edit));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_phone);
        EditText phone = findViewById(R.id.phone);
        // session.phoneRequest must already be set when this screen opens; without the edit extra
        // the field starts empty.
        if (getIntent().getBooleanExtra("edit", false)) phone.setText(AppContext.session.phoneRequest.phone);
        findViewById(R.id.confirm).setOnClickListener(v -> {
            AppContext.session.phoneRequest.phone = phone.getText().toString().trim();
            AppContext.client.sendPhoneRequest(AppContext.session.phoneRequest);
            // Asks for the status right away instead of waiting for the ten-second refresh.
            AppContext.client.requestUpdate(false);
            finish();
        });
    }
}
