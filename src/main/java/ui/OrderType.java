/*
 * Order list kinds; reordering the constants changes the ordinals sent as the list kind.
 */
package ui;

/** The order lists the server gives; the ordinal is the list kind of the update request and reply. */
public enum OrderType {
    NearOrders, Preorders, InterurbanOrders, AllOrders, NotInitOrders, DriverFreeOrders, MyPreorders, RegionOrders
}
