/*
 * Builds one outgoing binary packet and later decodes the matching reply. The constructor writes a
 * fixed header with placeholder length and field-count bytes. The write methods append tagged
 * fields and count them, and toBytes() patches the final length and count into the header of the
 * array it returns. decodePacket picks a response class from the same packet type written into the
 * header, attaches the received buffer and decodes it, so one writer pairs a request with the
 * parser for its reply.
 */
package driver.orders;

import net.PacketBuffer;

public final class PacketWriter {
    /**
     * Shared by every writer; each constructor call takes the next value, so the first writer gets
     * 1.
     */
    private static int sequenceCounter = 0;
    private PacketBuffer buffer;
    /**
     * Fixed at construction; it decides how every writeString call in this writer encodes text.
     */
    private boolean compressed;
    /**
     * Counts the fields written. toBytes stores it in a single byte, so 256 fields would read as 0
     * and 300 as 44.
     */
    private int fieldCount;
    boolean closed;
    public int packetType;
    private int sequenceId;

    public PacketWriter(int packetType, int userId, boolean compressed) {
        buffer = new PacketBuffer();
        fieldCount = 0;
        closed = false;
        this.packetType = packetType;
        this.compressed = compressed;
        
        // Header; total length and field count are patched in toBytes()
        buffer.writeByte(104);
        // toBytes overwrites bytes 1 to 4 with the total length, so this placeholder must come
        // right after the single leading byte.
        buffer.writeInt(0);
        buffer.writeInt(nextSequenceId());
        buffer.writeByte(packetType);
        buffer.writeInt(userId);
        buffer.writeByte(0);
        // toBytes overwrites byte 15 with the field count, so the header writes before this one
        // must keep this placeholder at that offset.
        buffer.writeByte(0);
        buffer.writeShort(0);
    }

    private int nextSequenceId() {
        sequenceCounter++;
        sequenceId = sequenceCounter;
        return sequenceId;
    }

    /**
     * Every field is a key byte, then a type tag byte, then the value. The tags used here are 1
     * int, 2 string, 3 boolean (sent as 1 or 0), 5 double, 6 long, 7 int array, 9 byte string and
     * 10 compressed string. Each write adds one to fieldCount.
     */
    void writeBool(int key, boolean value) {
        buffer.writeByte(key);
        buffer.writeByte(3);
        buffer.writeByte(value ? 1 : 0);
        fieldCount++;
    }

    void writeDouble(int key, double value) {
        buffer.writeByte(key);
        buffer.writeByte(5);
        buffer.writeDouble(value);
        fieldCount++;
    }

    void writeInt(int key, int value) {
        buffer.writeByte(key);
        buffer.writeByte(1);
        buffer.writeInt(value);
        fieldCount++;
    }

    public void writeIntArray(int key, int[] value) {
        buffer.writeByte(key);
        buffer.writeByte(7);
        buffer.writeIntArray(value);
        fieldCount++;
    }

    void writeLong(int key, long value) {
        buffer.writeByte(key);
        buffer.writeByte(6);
        buffer.writeLong(value);
        fieldCount++;
    }

    /**
     * Uses tag 10 with compressed text when the writer was built with compressed set, otherwise
     * tag 2 with plain text.
     */
    public void writeString(int key, String value) {
        buffer.writeByte(key);
        if (compressed) {
            buffer.writeByte(10);
            buffer.writeCompressedString(value);
        } else {
            buffer.writeByte(2);
            buffer.writeString(value);
        }
        fieldCount++;
    }

    public void writeBytes(int key, String value) {
        buffer.writeByte(key);
        buffer.writeByte(9);
        buffer.writeByteString(value);
        fieldCount++;
    }

    /**
     * Returns an event whose read does nothing, carrying this writer's packet type, result code
     * 255 and the caller's name as its message, with no received data attached.
     */
    AppEvent newEmptyPacket(String callerName) {
        AppEvent event = new AppEvent() {
            @Override
            void read() {
            }
        };
        event.type = packetType;
        event.resultCode = 255;
        event.message = callerName;
        return event;
    }

    /**
     * The response class is chosen by this writer's own packet type, so this must be called on the
     * writer that sent the request. Several types share one class, and the XmlMessage cases differ
     * only by their constructor argument.
     */
    public AppEvent decodePacket(PacketBuffer buf) throws Exception {
        AppEvent event;
        
        switch (packetType) {
            case 78:
            case 79:
                event = new XmlMessage(127);
                break;
            case 39:
                event = new Type39Response();
                break;
            case 45:
                event = new Type45Response();
                break;
            case 46:
                event = new Type46Response();
                break;
            case 11:
                event = new Type11Response();
                break;
            case 25:
                event = new Type25Response();
                break;
            case 3:
                event = new Type3Response();
                break;
            case 2:
                event = new Type2Response();
                break;
            case 6:
                event = new Type6Response();
                break;
            case 72:
                event = new XmlMessage(111);
                break;
            case 63:
                event = new Type63Response();
                break;
            case 99:
            case 96:
            case 97:
            case 98:
            case 100:
            case 101:
            case 102:
                event = new TariffStatusResponse();
                break;
            case 86:
            case 62:
            case 58:
                event = new SubareaStatisticsResponse();
                break;
            case 35:
                event = new Type35Response();
                break;
            case 12:
                event = new Type12Response();
                break;
            case 55:
                event = new Type55Response();
                break;
            case 14:
                event = new Type14Response();
                break;
            case 94:
            case 93:
                event = new XmlMessage(135);
                break;
            case 90:
                event = new XmlMessage(135);
                break;
            case 34:
                event = new Type34Response();
                break;
            case 5:
                event = new Type5Response();
                break;
            case 67:
                event = new Type67Response();
                break;
            case 104:
            case 106:
                event = new TariffStatusResponse();
                break;
            case 81:
                event = new XmlMessage(40);
                break;
            case 4:
                event = new Type4Response();
                break;
            case 52:
                event = new Type52Response();
                break;
            case 40:
            // These request types, and any type not listed, get an event whose read does nothing.
            case 13:
            case 15:
            case 36:
            case 17:
            case 64:
            case 76:
            case 47:
                event = new AppEvent() {
                    @Override
                    void read() {
                    }
                };
                break;
            case 84:
            case 109:
                event = new TariffStatusResponse();
                break;
            case 73:
                event = new XmlMessage(112);
                break;
            case 48:
                event = new Type48Response();
                break;
            case 74:
                event = new XmlMessage(113);
                break;
            case 16:
                event = new Type16Response();
                break;
            case 1:
                event = new LoginResponse();
                break;
            case 33:
                event = new Type33Response();
                break;
            case 9:
                event = new OrderStatusResponse();
                break;
            case 41:
                event = new Type41Response();
                break;
            case 42:
                event = new Type42Response();
                break;
            case 43:
                event = new Type43Response();
                break;
            case 50:
                event = new Type50Response();
                break;
            default:
                event = new AppEvent() {
                    @Override
                    void read() {
                    }
                };
                break;
        }

        // decode() works on the buffer attached just before it.
        event.buffer = buf;
        event.decode();
        return event;
    }

    /**
     * The size includes the header and is written little-endian: for a 300-byte packet, byte 1
     * becomes 44, byte 2 becomes 1, and bytes 3 and 4 become 0.
     */
    public byte[] toBytes() {
        byte[] bytes = buffer.toByteArray();
        int size = bytes.length;
        // Patch total length (little-endian) and field count into the header
        bytes[1] = (byte) size;
        bytes[2] = (byte) (size >> 8);
        bytes[3] = (byte) (size >> 16);
        bytes[4] = (byte) (size >> 24);
        bytes[15] = (byte) fieldCount;
        return bytes;
    }

    /**
     * Returns the id this writer took from the shared counter when it was constructed.
     */
    public int getSequenceId() {
        return sequenceId;
    }
}
