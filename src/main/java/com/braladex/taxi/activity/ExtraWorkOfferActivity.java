/*
 * Presents an extra-work offer from the session as one button per option plus a dismiss button,
 * and answers it through answerExtraWorkOffer as the screen closes. releaseOnExit decides the
 * answer: acceptOffer clears it and sends the option id, so the back path skips sending 0. While
 * the screen is resumed, a Timer checks the session every second and closes the screen once the
 * offer is gone; onPause cancels that Timer. Event type 108 also closes the screen, and onCreate
 * plays the new-order sound.
 */
package com.braladex.taxi.activity;

import core.AppContext;
import core.StatusText;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braladex.taxi.R;

import driver.orders.AppEvent;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Offers the options in session.extraWorkOffer. Each button answers with that option's id. Any other
 * way out sends 0, which declines.
 */
public class ExtraWorkOfferActivity extends BaseActivity {

    /**
     * Cleared only by acceptOffer, so the decline in onBackPressed is not sent after an option has
     * been chosen.
     */
    private boolean releaseOnExit = true;

    private LinearLayout offersContainer;
    private TextView titleView;

    /**
     * Rebuilt by showOffers from each endTimes pair's second value, in list order.
     */
    private ArrayList<Long> offerIds = new ArrayList<>();
    Timer pollTimer;

    public void onEvent(AppEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 108:
                onBackPressed();
                break;
        }
    }

    // Leaving without choosing an option declines the offer
    @Override
    public void onBackPressed() {
        if (releaseOnExit)
            AppContext.client.answerExtraWorkOffer(0L);
        super.onBackPressed();
    }

    /**
     * Runs on the Timer's background thread, so closing is posted to the container view to run on
     * the UI thread.
     */
    private void checkOfferAvailable() {
        if (AppContext.session.extraWorkOffer == null)
            offersContainer.post(() -> onBackPressed());
    }

    private void startPolling() {
        pollTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                checkOfferAvailable();
            }
        };
        // A delay of 0 and a period of 1000 ms give one check right away and then one every
        // second.
        pollTimer.schedule(task, 0, 1000);
    }

    private void stopPolling() {
        if(pollTimer != null) {
            pollTimer.cancel();
        }
        // Nulling the field makes repeated stops harmless. A cancelled Timer cannot be scheduled
        // again, so startPolling always creates a new one.
        pollTimer = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the offer was already cleared, the screen closes without starting the timer.
        if (AppContext.session.extraWorkOffer == null) {
            stopPolling();
            onBackPressed();
        } else
            startPolling();
    }

    @Override
    protected void onPause() {
        stopPolling();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_work_offer);

        titleView = findViewById(R.id.extra_title);
        offersContainer = findViewById(R.id.extra_container);

        showOffers();

        AppContext.sounds.play(R.raw.new_order);
    }

    /**
     * Returns early when no offer is present, leaving the container empty. Each endTimes entry is
     * a pair: its first value fills the eow_priority label, and its second is the id sent on
     * click.
     */
    private void showOffers() {
        var offer = AppContext.session.extraWorkOffer;
        if (offer == null) {
            return;
        }

        offerIds.clear();
        for (var off : offer.endTimes) {
            offerIds.add(off.second);
        }

        titleView.setText(String.format(getString(R.string.eow_action_message), StatusText.getName(offer.tariffStatus)));

        offersContainer.removeAllViews();
        for (int i = 0; i < offer.endTimes.size(); i++) {
            // Copied into a local variable so that each listener captures its own id.
            long offerId = offer.endTimes.get(i).second;
            var item = getLayoutInflater().inflate(R.layout.extra_work_offer_button, null);
            MaterialButton btn = item.findViewById(R.id.bOffer);
            btn.setText(String.format(getString(R.string.eow_priority), offer.endTimes.get(i).first));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptOffer(offerId);
                }
            });
            offersContainer.addView(item);
        }

        // The final dismiss button goes through onBackPressed, so it declines with 0 just like the
        // back key.
        var item = getLayoutInflater().inflate(R.layout.extra_work_offer_button, null);
        MaterialButton btn = item.findViewById(R.id.bOffer);
        btn.setText(R.string.eow_dismiss);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        offersContainer.addView(item);
    }

    /**
     * releaseOnExit must be cleared before onBackPressed runs; otherwise a 0 would follow the
     * chosen id.
     */
    private void acceptOffer(long offerId) {
        releaseOnExit = false;
        AppContext.client.answerExtraWorkOffer(offerId);
        onBackPressed();
    }

}
