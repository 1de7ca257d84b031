/*
 * Holds the phone text, which starts as an empty string, never null.
 */
package core;

/** A new order: the client's phone, as the driver enters it. */
public class PhoneRequest {
    public String phone = "";
}
