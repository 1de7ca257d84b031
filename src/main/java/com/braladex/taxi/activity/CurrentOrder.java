package com.braladex.taxi.activity;

/** The one current order; it has its own title in the manifest. */
public class CurrentOrder extends CurrentOrders {
}
