/*
 * Plain data holder for one order: identity, money, timings, payment and display fields, plus an
 * option list kept in arrival order. Options come either as one ';'-joined field through loadFrom
 * or one text at a time through addValue. Each option becomes an Option whose value starts at 0.
 * toString gives the title and the cost rounded to whole units, and that string is the row text of
 * the order lists.
 */
package model;

import java.util.ArrayList;

public class Order {
    public int id;
    public int kind;
    public String title;
    public double cost;
    public int stage;
    public int categoryId;
    public int flags;
    public String comment;
    public String description;
    public int markerType;
    public int markerFlags;
    public String labelText;
    public String labelColor;
    public double distance;
    public String note;
    public int tariffId;
    public final Options options = new Options();
    public boolean extrasEnabled;
    public boolean extrasRequired;
    public int kindCode;
    public int zoneId;
    public long createdTime;
    public long startTime;
    public long acceptTime;
    public long arrivalTime;
    public long finishTime;
    public boolean preorder;
    public int clientRating;
    public int carClassId;
    public int paymentType;
    public int paymentState;
    public boolean cashless;
    public String paymentInfo;
    public int bonusAmount;
    public int discount;
    public boolean urgent;

    /** The order's options (texts, each with a value), in the order they arrived. */
    public static class Options extends ArrayList<Option> {
        /** Options in one field are separated by ';'. */
        public void loadFrom(String field) {
            // Empty pieces are skipped, so ";a;;b" gives two options, "a" and "b". A null field
            // throws NullPointerException.
            for (String text : field.split(";"))
                if (!text.isEmpty()) addValue(text);
        }

        public void addValue(String text) {
            Option option = new Option();
            option.text = text;
            add(option);
        }
    }

    public static class Option {
        public String text;
        public long value;
    }

    @Override
    public String toString() {
        // %.0f rounds to whole units, so a cost of 249.6 shows as "… — 250".
        return String.format("%s — %.0f", title, cost);
    }
}
