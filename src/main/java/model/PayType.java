/*
 * Three payment kinds. fromString matches names case-insensitively, so "card" gives Card, and it
 * returns null for an unknown or null name.
 */
package model;

/** How the client pays for the order. */
public enum PayType {
    Cash, Card, Cashless;

    /** The type of that name, ignoring case; null when there is none. */
    public static PayType fromString(String name) {
        for (PayType type : values())
            if (type.name().equalsIgnoreCase(name)) return type;
        return null;
    }
}
