/*
 * Plain holder for a bank card payment's state, payment link and bank order id.
 */
package model;

/** A card payment the bank handles for an order. */
public class AcquiringOrder {
    public int state;
    public String payUrl;
    public String bankOrderId;
}
