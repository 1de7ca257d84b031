/*
 * Lets the driver choose an unlimit offer from session.unlimits and start a shift. The shift
 * starts either straight through the client or by way of the additional-services screen. onCreate
 * clears the session's earlier choice and builds the offer list. The OK handler checks that an
 * offer is selected, asks for confirmation while an unlimit is still active, and then calls
 * startShift. startShift disables the button and stores the chosen offer in
 * session.selectedUnlimit, and handleEvent enables the button again on event type 85.
 */
package com.braladex.taxi.activity;

import core.AppContext;

import adapters.OfferListAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.braladex.taxi.R;

import driver.orders.AppEvent;

import ui.DialogHelper;

import com.google.android.material.button.MaterialButton;

/**
 * Lets the driver pick an offer from session.unlimits and start a shift. The screen closes
 * whenever workState is not 0.
 */
public class DriverUnlimitAndStartWork extends BaseActivity {

    MaterialButton unlimitButton;
    /**
     * Created anew by each updateOfferView call; while it is null, OnOkButtonClick treats the
     * screen as having no selection.
     */
    OfferListAdapter offersAdapter;

    /**
     * A selected position below 0 means no offer is chosen, so the method stops with a prompt.
     * When session.activeUnlimit is set, startShift runs only from the dialog's confirm callback,
     * and the dialog wording depends on paymentType being 1 or anything else. Any exception is
     * shown as an error dialog instead of propagating.
     */
    public void OnOkButtonClick(View v)
    {
        try {
            if (offersAdapter == null || offersAdapter.getSelectedPosition() < 0) {
                AppContext.showMessage("Выберите безлимит");
                return;
            }

            if (AppContext.session.activeUnlimit!=null){
                DialogHelper.showConfirmDialog(this, "Покупка безлимита", String.format("У Вас ещё действует %s. Вы действительно хотите купить новый и начать смену?", AppContext.session.activeUnlimit.paymentType == 1 ? "безлимит" : "скидочный тариф"), () -> {
                    startShift();
                }, null);
            }else{
                startShift();
            }
        }catch(Exception ex)
        {
            DialogHelper.showError(ex.getLocalizedMessage());
        }
    }


    /**
     * Event type 85 enables the OK button again after startShift disabled it. Every event still
     * reaches the base handler, and its result is returned.
     */
    @Override
    public boolean handleEvent(AppEvent event) {
        switch (event.type)
        {
            case 85:
                unlimitButton.setEnabled(true);
                break;

        }
        return super.handleEvent(event);
    }

    @Override
    public void onEvent(AppEvent event) {
        super.onEvent(event);
        switch (event.type)
        {
            case 1:
            case 9:
                // Same check as onResume. The screen leaves as soon as workState is no longer 0.
                if (AppContext.session.workState != 0) {
                    onBackPressed();
                }
                break;
        }
    }

    /**
     * The update flag matters only when session.unlimits is empty: true leaves the list message
     * blank, and false shows that the feature is unavailable. A non-empty time left adds a line
     * naming the current unlimit or discount tariff, and that line reads session.activeUnlimit.
     */
    void updateOfferView(boolean update)
    {
        try
        {
            unlimitButton.setText("Получить безлимит\nи начать смену");
            String message = "Вы получаете возможность брать любое количество заказов определённого типа (город, пригород, межгород) без оплаты комиссии в течение действия безлимита.";
            String daysLeft = AppContext.session.getUnlimitTimeLeft();
            if(!TextUtils.isEmpty(daysLeft))
            {
                message = "Вы получаете возможность брать любое количество заказов определённого типа (город, пригород, межгород) без оплаты комиссии в течение действия безлимита.";
                message += "\n\n" + String.format("Действие текущего %s закончится через ", AppContext.session.activeUnlimit.paymentType==1?"безлимита":"скидочного тарифа") + daysLeft;
            }
            if (AppContext.session.unlimits.size()>0)
            {
                unlimitButton.setVisibility(View.VISIBLE);
            }else{
                unlimitButton.setVisibility(View.GONE);
                message = update ? "" : "На текущий момент функция \"Безлимит\" недоступна";
            }

            // The adapter gets the offer list and the message built above, so the explanatory text
            // travels with the list.
            offersAdapter = new OfferListAdapter(this, AppContext.session.unlimits, message);
            ListView lv = findViewById(R.id.offerList);
            lv.setAdapter(offersAdapter);

        }catch(Exception ex)
        {
            DialogHelper.handleException(ex);
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlimit_and_start_driver_work_layout);
        unlimitButton = findViewById(R.id.driver_button_OK);
        // Resets the session's selection state before the list is built, so no stale choice is
        // carried into startShift.
        AppContext.session.selectedUnlimit =null;
        AppContext.session.unlimitPending = false;
        // Passing true here means an empty offer list shows a blank message rather than the
        // unavailable notice.
        updateOfferView(true);
    }

    protected void onResume() {
        super.onResume();
        if (AppContext.session.workState != 0)
            onBackPressed();
    }

    /**
     * Needs offersAdapter with a valid selection, which OnOkButtonClick checks first. The button
     * stays disabled until event 85 arrives.
     */
    public void startShift()
    {

        unlimitButton.setEnabled(false);
        AppContext.session.selectedUnlimit = offersAdapter.getSelectedOffer();

        // Without additional services the shift starts right away
        if (AppContext.session.additionalServices.size() == 0)
        {
            // The selected offer goes to startWork together with 0L, null and false. An update is
            // then requested before the screen closes.
            AppContext.client.startWork(0L, null, false, AppContext.session.selectedUnlimit);
            AppContext.client.requestUpdate(false);
            onBackPressed();
        }else{
            // When services exist, the chooser opens in mode 1 with endTime 0. The chosen offer is
            // left in the session, and this screen stays open beneath the chooser.
            Intent intent = new Intent(this, SelectAddServicesActivity.class);
            intent.putExtra("mode", 1);
            intent.putExtra("endTime", 0L);
            startActivity(intent);
        }

    }

}
