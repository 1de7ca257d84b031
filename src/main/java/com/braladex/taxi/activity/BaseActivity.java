/*
 * Base of the screens: each one runs the shared setup on creation and registers itself in
 * AppContext.front while resumed, so AppContext.deliver hands it the app's events. A login reply
 * (type 1) refreshes the connection subtitle and rebuilds the menu. A status reply (type 9) opens
 * the extra work offer screen or, failing that, the prepayment screen when the session holds one.
 */
package com.braladex.taxi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import core.AppContext;
import driver.orders.AppEvent;

/** Every screen: it gets the app's events while in front, and shares the menu and the action bar. */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.front = this;
    }

    @Override
    protected void onPause() {
        // Leaves front alone when another screen has already taken it, so events keep reaching the
        // screen in front.
        if (AppContext.front == this) AppContext.front = null;
        super.onPause();
    }

    /** Gets each event first; a screen may act on it here before onEvent. */
    public boolean handleEvent(AppEvent event) {
        onEvent(event);
        return true;
    }

    /** After login the action bar and menu follow the connection; a status reply opens an offer or prepayment terms. */
    public void onEvent(AppEvent event) {
        if (event.type == 1) initBaseViews();
        if (event.type != 9) return;
        // The offer wins over prepayment; the instanceof checks keep a screen from opening another
        // copy of itself.
        if (AppContext.session.extraWorkOffer != null && !(this instanceof ExtraWorkOfferActivity))
            showScreen(ExtraWorkOfferActivity.class);
        else if (AppContext.session.prepayment != null && !(this instanceof PrepaymentActivity))
            showScreen(PrepaymentActivity.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        fillMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void fillMenu(Menu menu) {
        // Group 0, item id 13, order 10; fillMenu is public, so a subclass can add its own items
        // here.
        menu.add(0, 13, 10, "Настройки");
    }

    /** The action bar shows whether the app is connected, and the menu is built again to match. */
    protected void initBaseViews() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(AppContext.session.connected ? "на связи" : "нет связи");
        invalidateOptionsMenu();
    }

    public void showScreen(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }
}
