/*
 * Static helpers over the DOM of a server XML reply. parse builds the tree from UTF-8 bytes, and
 * each lookup then goes through value. value prefers an attribute and falls back to the first
 * direct child element's text, so <o id="1"/> and <o><id>1</id></o> read alike. Required getters
 * throw on a missing value. The fallback forms return the default only when the value is absent,
 * not when it is malformed.
 */
package xml;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XML the server sends. A named value is the attribute of that name, else the text of
 * the child element of that name. Required getters throw when the value is missing.
 */
public final class XmlReader {
    /** The root element; null for null or empty text. */
    public static Element parse(String xml) throws Exception {
        if (TextUtils.isEmpty(xml)) return null;
        // The default factory is not namespace-aware, so element and attribute names are matched
        // exactly as written, prefixes included.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    public static Element getChild(Element parent, String name) {
        // Only direct children are searched, and the first match in document order wins.
        List<Element> children = getChildren(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    public static List<Element> getChildren(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        // Walks siblings instead of using getElementsByTagName, which would also match deeper
        // descendants. Text and comment nodes are skipped.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name)) result.add((Element) n);
        return result;
    }

    private static String value(Element element, String name) {
        // getAttribute returns "" for a missing attribute, so hasAttribute is checked first to
        // tell an absent value from an empty one.
        if (element.hasAttribute(name)) return element.getAttribute(name);
        Element child = getChild(element, name);
        // getTextContent joins all the text below the child, so any nested markup contributes its
        // text too.
        return child == null ? null : child.getTextContent();
    }

    public static String getText(Element element, String name) {
        String text = value(element, name);
        // The message names both the key and the element, e.g. "no id in Order".
        if (text == null) throw new IllegalArgumentException("no " + name + " in " + element.getNodeName());
        return text;
    }

    public static int getInt(Element element, String name) {
        // Surrounding whitespace is trimmed; any other non-digit text throws
        // NumberFormatException.
        return Integer.parseInt(getText(element, name).trim());
    }

    public static int getInt(Element element, String name, int fallback) {
        // An absent value gives fallback, but a present malformed value still throws. An empty
        // attribute counts as present.
        return value(element, name) == null ? fallback : getInt(element, name);
    }

    public static long getLong(Element element, String name) {
        return Long.parseLong(getText(element, name).trim());
    }

    public static long getLong(Element element, String name, long fallback) {
        // Same rule as the int form: only absence yields fallback.
        return value(element, name) == null ? fallback : getLong(element, name);
    }

    /**
     * Empty text is returned as it is, not replaced by fallback.
     */
    public static String optString(Element element, String name, String fallback) {
        String text = value(element, name);
        return text == null ? fallback : text;
    }

    /** "1" and "true" are true. */
    public static boolean optBoolean(Element element, String name, boolean fallback) {
        String text = value(element, name);
        // Any other present text, such as "0", "yes" or "", gives false rather than fallback.
        return text == null ? fallback : text.trim().equals("1") || text.trim().equalsIgnoreCase("true");
    }
}
