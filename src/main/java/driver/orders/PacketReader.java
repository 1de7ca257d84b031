/*
 * Reads one block from the buffer: its item count, a field count, then that many fields, each a
 * key byte, a type tag byte and a value whose encoding the tag selects. Values are kept in a map
 * by key, so a repeated key keeps its last value, and the getters cast them back to the wanted
 * type.
 */
package driver.orders;

import java.util.HashMap;
import java.util.Map;

import net.PacketBuffer;

/**
 * The fields of one block, by key. Required getters throw when the key is missing; opt ones
 * return the fallback.
 */
public class PacketReader {
    public int count;
    private final Map<Integer, Object> fields = new HashMap<>();

    PacketReader(PacketBuffer buf) throws Exception {
        count = buf.readInt();
        int fieldCount = buf.readShort();
        for (int i = 0; i < fieldCount; i++) {
            int key = buf.readByte();
            int tag = buf.readByte();
            // Any tag not listed, such as 4, throws, since the reader could not tell how far that
            // value goes.
            switch (tag) {
                case 1: fields.put(key, buf.readInt()); break;
                case 2: fields.put(key, buf.readString()); break;
                case 3: fields.put(key, buf.readByte() != 0); break;
                case 5: fields.put(key, buf.readDouble()); break;
                case 6: fields.put(key, buf.readLong()); break;
                case 7: fields.put(key, buf.readIntArray()); break;
                case 8:
                    // A string array is an int length followed by that many strings.
                    String[] strings = new String[buf.readInt()];
                    for (int j = 0; j < strings.length; j++) strings[j] = buf.readString();
                    fields.put(key, strings);
                    break;
                case 9: fields.put(key, buf.readByteString()); break;
                case 10: fields.put(key, buf.readCompressedString()); break;
                default: throw new IllegalStateException("unknown type tag " + tag + " for key " + key);
            }
        }
    }

    private Object get(int key) {
        Object value = fields.get(key);
        if (value == null) throw new IllegalStateException("missing field " + key);
        return value;
    }

    /**
     * The number getters accept any numeric tag, so a long or double field can be read with
     * getInt, cut down by intValue.
     */
    public int getInt(int key) { return ((Number) get(key)).intValue(); }
    public String getString(int key) { return (String) get(key); }
    public double getNumber(int key) { return ((Number) get(key)).doubleValue(); }

    /**
     * Present keys are read through the required getters, so a field of another type still throws
     * ClassCastException rather than giving the fallback.
     */
    public int optInt(int key, int fallback) { return fields.containsKey(key) ? getInt(key) : fallback; }
    public long optLong(int key, long fallback) { return fields.containsKey(key) ? ((Number) get(key)).longValue() : fallback; }
    public String optString(int key, String fallback) { return fields.containsKey(key) ? getString(key) : fallback; }
    public boolean optBoolean(int key, boolean fallback) { return fields.containsKey(key) ? (Boolean) get(key) : fallback; }
    public String[] optStringArray(int key, String[] fallback) { return fields.containsKey(key) ? (String[]) get(key) : fallback; }
    public int[] optIntArray(int key, int[] fallback) { return fields.containsKey(key) ? (int[]) get(key) : fallback; }
}
