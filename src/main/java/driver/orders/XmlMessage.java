/*
 * Keeps the XML text stored under a fixed key of block 0. The xml field stays null when that key
 * is absent, and subclasses only choose the key.
 */
package driver.orders;

/** A reply whose content is one XML document, in the given key of its first block. */
public class XmlMessage extends AppEvent {
    private final int key;
    public String xml;

    public XmlMessage(int key) {
        this.key = key;
    }

    @Override
    void read() throws Exception {
        xml = readBlock(0).optString(key, null);
    }
}
