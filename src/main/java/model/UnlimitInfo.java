/*
 * Plain holder for the driver's current unlimit or discount tariff: seconds left, its name, and
 * three flags named simple, suburban and interurban.
 */
package model;

/** The unlimit the driver has now (UnlimitParams of a status reply). paymentType 1 is an unlimit, others a discount tariff. */
public class UnlimitInfo {
    public int paymentType;
    public long leftSeconds;
    public String name;
    public boolean simple;
    public boolean suburban;
    public boolean interurban;
}
