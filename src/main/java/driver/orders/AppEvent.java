/*
 * Decodes the fixed header of a server reply, keeping its type and result code, then calls read so
 * the subclass can take its blocks in order. readBlock checks each block's kind byte before
 * handing the rest to a PacketReader, so a reply whose blocks come in another order throws.
 */
package driver.orders;

import net.PacketBuffer;

/**
 * A reply from the dispatch server, or an event made by the client. A reply has the request's
 * header layout (offset 14 holds the result code), then blocks: each block is a kind byte, a count
 * (int: the items that follow a list head), a field count (short) and the fields as PacketWriter
 * writes them.
 *
 * The Type*Response classes with an empty read() are replies the program never asks for: like
 * decodePacket's anonymous events, they keep nothing.
 */
public abstract class AppEvent {
    public int type;
    public int resultCode;
    public String message;
    PacketBuffer buffer;

    void decode() throws Exception {
        // Skipped: a byte, then two ints, the second being the sequence id the client matched the
        // reply on.
        buffer.readByte();
        buffer.readInt();
        buffer.readInt();
        type = buffer.readByte();
        buffer.readInt();
        resultCode = buffer.readByte();
        buffer.readByte();
        buffer.readShort();
        read();
    }

    abstract void read() throws Exception;

    PacketReader readBlock(int kind) throws Exception {
        int found = buffer.readByte();
        if (found != kind)
            throw new IllegalStateException("block " + found + " where " + kind + " was expected");
        return new PacketReader(buffer);
    }
}
