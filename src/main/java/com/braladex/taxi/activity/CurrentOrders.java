/*
 * Lists the session's current orders through the shared Orders list screen.
 */
package com.braladex.taxi.activity;

import java.util.List;

import core.AppContext;

/** The driver's current orders. */
public class CurrentOrders extends Orders {
    @Override
    protected List<?> items() {
        return AppContext.session.currentOrders;
    }
}
