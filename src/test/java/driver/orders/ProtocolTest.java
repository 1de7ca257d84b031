/*
 * Checks the packet format byte by byte. What PacketWriter builds is read back through
 * PacketBuffer, and a DispatchServer on a loopback port answers a status request that the same
 * writer then decodes. Hand-made reply headers check that decoding fails on a missing field or an
 * unexpected block.
 */
package driver.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.AppContext;
import core.Session;
import dispatch.DispatchServer;
import net.PacketBuffer;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Test
    public void packetHasItsHeaderAndFields() throws Exception {
        PacketWriter w = new PacketWriter(9, 7, false);
        w.writeInt(124, 3);
        w.writeString(10, "Ёж");
        w.writeBool(3, true);
        byte[] bytes = w.toBytes();
        PacketBuffer b = new PacketBuffer(bytes);
        // The 18-byte header is marker 104, total length, sequence id, type, the constructor's
        // second argument, a zero byte, the field count and a zero short (1 + 4 + 4 + 1 + 4 + 1 +
        // 1 + 2). Each field then follows as key, tag, value.
        assertEquals(104, b.readByte());
        assertEquals(bytes.length, b.readInt());
        assertEquals(w.getSequenceId(), b.readInt());
        assertEquals(9, b.readByte());
        assertEquals(7, b.readInt());
        assertEquals(0, b.readByte());
        assertEquals(3, b.readByte());
        assertEquals(0, b.readShort());
        assertArrayEquals(new int[]{124, 1, 3}, new int[]{b.readByte(), b.readByte(), b.readInt()});
        assertArrayEquals(new Object[]{10, 2, "Ёж"}, new Object[]{b.readByte(), b.readByte(), b.readString()});
        assertArrayEquals(new int[]{3, 3, 1}, new int[]{b.readByte(), b.readByte(), b.readByte()});
        // The next writer built takes this one's sequence id plus one, so ids come from a counter
        // the writers share.
        assertEquals(w.getSequenceId() + 1, new PacketWriter(1, 7, false).getSequenceId());

        PacketWriter compressed = new PacketWriter(36, 7, true);
        // With compression on, the string goes out under tag 10 instead of 2 and reads back with
        // readCompressedString after the 18 header bytes.
        compressed.writeString(1, "+7 900 000-00-00");
        PacketBuffer c = new PacketBuffer(compressed.toBytes());
        for (int i = 0; i < 18; i++) c.readByte();
        assertArrayEquals(new Object[]{1, 10, "+7 900 000-00-00"}, new Object[]{c.readByte(), c.readByte(), c.readCompressedString()});
    }

    /** A type-9 request to the stand-in; its reply decodes through the writer into an OrderStatusResponse. */
    @Test
    public void statusReplyDecodes() throws Exception {
        AppContext.session = new Session();
        AppContext.session.version = "7.0.0.2724";
        // Port 0 lets the system choose a free port, which stub.port reports. The resources close
        // the socket first, then the server.
        try (DispatchServer stub = new DispatchServer(new File("stubs/world.xml"), 0);
             Socket s = new Socket(InetAddress.getLoopbackAddress(), stub.port)) {
            PacketWriter w = new PacketWriter(9, 7, false);
            w.writeInt(124, 7);
            // The server reads key 124 as the order list kind and key 17 as the region.
            w.writeInt(17, 2);
            s.getOutputStream().write(w.toBytes());
            // Header and body reach the socket in two writes. The header's length, 18 plus the
            // body size, covers both, and the decode below needs the whole.
            byte[] packet = PacketBuffer.readPacket(new DataInputStream(s.getInputStream()));

            OrderStatusResponse r = (OrderStatusResponse) w.decodePacket(new PacketBuffer(packet));
            assertEquals(9, r.type);
            assertEquals(7, r.orderKind);
            assertEquals(0, r.status);
            assertArrayEquals(new int[]{104}, r.routeIds);
            assertEquals(Integer.MIN_VALUE, r.startTime);
            assertEquals(2, r.tariffList.size());
            assertEquals(4, r.zoneList.size());
            assertEquals(2, r.zoneList.get(2).parentId);
            assertEquals("Вокзал", r.zoneList.get(2).name);
            assertEquals(3, r.blockList.size());
            assertEquals(900.0, r.blockList.get(0).cost, 0);
            assertEquals(3, r.blockList.get(0).zoneId);
            assertEquals("", r.restStatusReason);
            assertNull(r.unlimitInfo);
            assertEquals(2, r.extraWork.tariffStatus);
            assertEquals(Long.valueOf(1800014400000L), r.extraWork.endTimes.get(1).second);
            assertEquals(102, r.prepayment.orderId);
            assertEquals(500, r.prepayment.amount);
        }
    }

    @Test
    public void missingRequiredFieldOrWrongBlockFails() {
        PacketBuffer noStatus = reply(0, 0, (short) 0);
        assertThrows(IllegalStateException.class, () -> new PacketWriter(9, 7, false).decodePacket(noStatus));
        PacketBuffer wrongKind = reply(5, 0, (short) 0);
        // Block kind 5 is not what the type-62 decoder expects; the server answers that type with
        // a kind 0 block, then kind 2 blocks.
        assertThrows(IllegalStateException.class, () -> new PacketWriter(62, 7, false).decodePacket(wrongKind));
        AppEvent empty = new PacketWriter(85, 7, false).newEmptyPacket("startWork");
        assertArrayEquals(new Object[]{85, 255, "startWork"}, new Object[]{empty.type, empty.resultCode, empty.message});
    }

    /** A reply header, then one block head: kind, count, field count. */
    private static PacketBuffer reply(int kind, int count, short fields) {
        PacketBuffer b = new PacketBuffer();
        // The header is laid out like the writer's, with only the marker and type 9 set; length,
        // sequence id and field count stay 0.
        for (int v : new int[]{104, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0}) b.writeByte(v);
        b.writeByte(kind);
        b.writeInt(count);
        b.writeShort(fields);
        return new PacketBuffer(b.toByteArray());
    }
}
