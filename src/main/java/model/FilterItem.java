/*
 * Plain holder for one stand. toString returns the caption, which ArrayAdapter rows display as the
 * cell text.
 */
package model;

/** A stand of the stand row: a zone id and its caption. */
public class FilterItem {
    public int id;
    public String caption;
    public int minValue;
    public int maxValue;

    @Override
    public String toString() {
        return caption;
    }
}
