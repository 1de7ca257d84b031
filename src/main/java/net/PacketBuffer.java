/*
 * Encodes and decodes the little-endian wire format of one packet. A buffer made with no bytes
 * only writes: it appends to an in-memory stream that toByteArray returns. A buffer made from
 * bytes only reads, moving one cursor forward from the start, so values must be read in the same
 * order they were written. Length-prefixed blobs underlie strings and int arrays. readPacket cuts
 * one framed packet from a stream, and those bytes can then be wrapped here for reading.
 */
package net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The bytes of one packet, little-endian throughout. A new buffer is written to; one made from
 * received bytes is read from the start. Strings are a length (int) and their bytes: UTF-8 for
 * plain strings, ISO-8859-1 for byte strings, deflated UTF-8 for compressed strings.
 */
public class PacketBuffer {
    /**
     * Written bytes accumulate here; a read buffer never touches it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Null for a write buffer, so the read methods work only on buffers built from bytes.
     */
    private final ByteBuffer in;

    public PacketBuffer() {
        in = null;
    }

    public PacketBuffer(byte[] bytes) {
        in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Emits the low size bytes of value, least significant first. For example, put(2, 0x1234)
     * writes 0x34 then 0x12, and any higher bits are dropped.
     */
    private void put(int size, long value) {
        for (int i = 0; i < size; i++)
            out.write((int) (value >> (8 * i)));
    }

    public void writeByte(int value) { put(1, value); }
    public void writeShort(int value) { put(2, value); }
    public void writeInt(int value) { put(4, value); }
    public void writeLong(long value) { put(8, value); }
    /**
     * A double goes out as its IEEE 754 bit pattern, which ByteBuffer.getDouble decodes on the
     * read side.
     */
    public void writeDouble(double value) { put(8, Double.doubleToLongBits(value)); }

    /**
     * Writes the element count first, then each element as a 4-byte int; readIntArray reads them
     * back in the same order.
     */
    public void writeIntArray(int[] values) {
        writeInt(values.length);
        for (int v : values) writeInt(v);
    }

    /**
     * Writes a 4-byte length, then the raw bytes. The length counts bytes, not characters.
     */
    private void writeBlob(byte[] bytes) {
        writeInt(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * A non-ASCII character takes several bytes, so "Вокзал" (6 letters) gets a length prefix of
     * 12.
     */
    public void writeString(String value) { writeBlob(value.getBytes(StandardCharsets.UTF_8)); }
    /**
     * ISO-8859-1 maps each char to one byte, and chars above 255 are replaced with '?'.
     */
    public void writeByteString(String value) { writeBlob(value.getBytes(StandardCharsets.ISO_8859_1)); }

    /**
     * Deflates the UTF-8 bytes with Deflater's default zlib framing and writes the result as one
     * blob.
     */
    public void writeCompressedString(String value) {
        Deflater deflater = new Deflater();
        deflater.setInput(value.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] chunk = new byte[4096];
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Because finish() was called, deflate keeps draining until the whole stream, trailer
        // included, is out. Each pass writes only the bytes it produced.
        while (!deflater.finished())
            packed.write(chunk, 0, deflater.deflate(chunk));
        // Frees the native zlib memory now instead of waiting for garbage collection.
        deflater.end();
        writeBlob(packed.toByteArray());
    }

    public byte[] toByteArray() { return out.toByteArray(); }

    /** One whole packet from the stream: the 18-byte header, whose offsets 1–4 give the length, then the rest. */
    public static byte[] readPacket(DataInputStream in) throws IOException {
        // The fixed header is read first because its bytes 1–4 hold the total packet length,
        // header included.
        byte[] header = new byte[18];
        in.readFully(header);
        // copyOf grows the array to the full length with the header at the front. For example, a
        // length of 50 gives 50 bytes, with 32 still to read.
        byte[] packet = Arrays.copyOf(header, ByteBuffer.wrap(header, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // readFully blocks until the rest arrives and throws EOFException if the stream ends
        // first.
        in.readFully(packet, header.length, packet.length - header.length);
        return packet;
    }

    /**
     * Masked to 0–255. readShort below is not masked, so it returns values from −32768 to 32767.
     */
    public int readByte() { return in.get() & 0xFF; }
    public int readShort() { return in.getShort(); }
    public int readInt() { return in.getInt(); }
    public long readLong() { return in.getLong(); }
    public double readDouble() { return in.getDouble(); }
    /**
     * True while unread bytes remain, for readers that loop until the end of the packet.
     */
    public boolean hasMore() { return in.hasRemaining(); }

    public int[] readIntArray() {
        int[] values = new int[readInt()];
        for (int i = 0; i < values.length; i++) values[i] = readInt();
        return values;
    }

    /**
     * Reads the int length, then exactly that many bytes. A length beyond the bytes that remain
     * throws BufferUnderflowException.
     */
    private byte[] readBlob() {
        byte[] bytes = new byte[readInt()];
        in.get(bytes);
        return bytes;
    }

    public String readString() { return new String(readBlob(), StandardCharsets.UTF_8); }
    public String readByteString() { return new String(readBlob(), StandardCharsets.ISO_8859_1); }

    /**
     * Mirror of writeCompressedString: inflates one blob completely and decodes the result as
     * UTF-8.
     */
    public String readCompressedString() throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(readBlob());
        byte[] chunk = new byte[4096];
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        while (!inflater.finished()) {
            int n = inflater.inflate(chunk);
            // No output with no input left means the blob ended before the deflate stream did;
            // without this check the loop would never finish.
            if (n == 0 && inflater.needsInput()) throw new IllegalStateException("truncated compressed string");
            plain.write(chunk, 0, n);
        }
        inflater.end();
        return new String(plain.toByteArray(), StandardCharsets.UTF_8);
    }
}
