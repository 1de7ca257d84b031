/*
 * Plain holder for a region or subregion. The subregions list starts empty, and toString returns
 * name, which is the row text wherever an adapter shows zones.
 */
package model;

import java.util.ArrayList;

/** A region (parentId 0) or a subregion of its parent. */
public class Zone {
    public int id;
    public String name;
    public double radius;
    public String shortName;
    public int parentId;
    public int sortIndex;
    public String description;
    public final ArrayList<Zone> subregions = new ArrayList<>();

    @Override
    public String toString() {
        return name;
    }
}
