/*
 * Builds an unlimit offer from an XML element, with a number the caller gives, and shows it as its
 * name, its price and the session currency.
 */
package core;

import org.w3c.dom.Element;

import xml.XmlReader;

/** An unlimit offer of the tariff status XML. */
public class Unlimit {
    public int num;
    public String name;
    public int price;

    public static Unlimit parse(Element element, int num) {
        Unlimit unlimit = new Unlimit();
        unlimit.num = num;
        unlimit.name = XmlReader.optString(element, "Name", "");
        unlimit.price = XmlReader.getInt(element, "Price", 0);
        return unlimit;
    }

    @Override
    public String toString() {
        return String.format("%s — %d %s", name, price, AppContext.session.currency);
    }
}
