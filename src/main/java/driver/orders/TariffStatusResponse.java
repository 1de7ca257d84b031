/*
 * Reads the tariff status reply's XML text from key 135 of its first block.
 */
package driver.orders;

/** The tariff status reply (106 and its kin): XML in key 135. */
public class TariffStatusResponse extends XmlMessage {
    public TariffStatusResponse() {
        super(135);
    }
}
