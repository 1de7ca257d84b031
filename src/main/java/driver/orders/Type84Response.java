package driver.orders;

/** The tariff status reply (106 and its kin): XML in key 135. */
public class Type84Response extends XmlMessage {
    public Type84Response() {
        super(135);
    }
}
