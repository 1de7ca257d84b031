package dispatch;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.PacketBuffer;
import ui.OrderType;

/**
 * STAND-IN for the taxi dispatch server, which cannot be had here. It speaks the app's packet
 * protocol on a port of this machine (loopback only) and answers from a data file, the drivers'
 * world (see stubs/world.xml), which it keeps in memory and changes as the app acts: a started
 * shift, an entered stand, an answered extra work offer, a paid prepayment, a created order.
 * Run alone: java -cp target/classes:target/test-classes dispatch.DispatchServer stubs/world.xml 7070
 */
public class DispatchServer implements Closeable {
    public final Document world;
    public final int port;
    private final ServerSocket server;
    private final List<Socket> clients = new java.util.concurrent.CopyOnWriteArrayList<>();

    public DispatchServer(File data, int port) throws Exception {
        world = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.port = server.getLocalPort();
        Thread acceptor = new Thread(this::accept);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        DispatchServer s = new DispatchServer(new File(args.length > 0 ? args[0] : "stubs/world.xml"),
                args.length > 1 ? Integer.parseInt(args[1]) : 7070);
        System.out.println("dispatch stand-in on port " + s.port);
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Stops listening and drops every connection. */
    @Override
    public void close() {
        try {
            server.close();
            for (Socket s : clients) s.close();
        } catch (Exception ignored) {
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                new Thread(() -> serve(s)).start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] packet = PacketBuffer.readPacket(in);
                PacketBuffer h = new PacketBuffer(packet);
                h.readByte();
                h.readInt();
                int seq = h.readInt(), type = h.readByte(), user = h.readInt();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                synchronized (world) {
                    answer(type, fields(packet, packet[15] & 0xFF), body);
                }
                PacketBuffer reply = new PacketBuffer();
                reply.writeByte(104);
                reply.writeInt(18 + body.size());
                reply.writeInt(seq);
                reply.writeByte(type);
                reply.writeInt(user);
                reply.writeByte(0);
                reply.writeByte(0);
                reply.writeShort(0);
                s.getOutputStream().write(reply.toByteArray());
                s.getOutputStream().write(body.toByteArray());
            }
        } catch (Exception ignored) {
        }
    }

    /** The request's fields by key: the tags the app sends (1 int, 2 string, 3 bool, 6 long, 7 int array). */
    private static Map<Integer, Object> fields(byte[] packet, int count) {
        PacketBuffer b = new PacketBuffer(packet);
        for (int i = 0; i < 18; i++) b.readByte();
        Map<Integer, Object> f = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int key = b.readByte(), tag = b.readByte();
            f.put(key, tag == 1 ? (Object) b.readInt() : tag == 2 ? b.readString() : tag == 3 ? (Object) (b.readByte() != 0)
                    : tag == 6 ? (Object) b.readLong() : b.readIntArray());
        }
        return f;
    }

    private void answer(int type, Map<Integer, Object> f, ByteArrayOutputStream out) throws Exception {
        Element driver = child(world.getDocumentElement(), "Driver");
        switch (type) {
            case 1:
                new Block(0, 0).s(1, driver.getAttribute("version")).s(2, driver.getAttribute("currency"))
                        .b(3, flag(driver, "stands")).b(4, flag(driver, "createOrders")).b(5, flag(driver, "standStats")).to(out);
                List<Element> services = all("Service");
                new Block(0, services.size()).to(out);
                for (Element s : services) new Block(1, 0).i(1, num(s, "id")).s(2, s.getAttribute("name")).to(out);
                break;
            case 9:
                status((Integer) f.get(124), (Integer) f.get(17), driver, out);
                break;
            case 13:
                driver.setAttribute("stand", f.get(17).toString());
                break;
            case 36:
                Element order = world.createElement("Order");
                order.setAttribute("id", String.valueOf(100 + all("Order").size() + 1));
                order.setAttribute("title", "Заказ по телефону " + f.get(1));
                child(world.getDocumentElement(), "Orders").appendChild(order);
                break;
            case 62:
                List<Element> stands = stands();
                new Block(0, stands.size()).to(out);
                for (Element z : stands)
                    new Block(2, 0).s(1, z.getAttribute("name"))
                            .i(2, num(z, "drivers") + (z.getAttribute("id").equals(driver.getAttribute("stand")) ? 1 : 0)).to(out);
                break;
            case 64:
                driver.setAttribute("prepaid", f.get(1).toString());
                remove("Prepayment");
                break;
            case 72:
                new Block(0, 0).to(out);
                break;
            case 85:
                startWork(driver, f);
                break;
            case 93:
                Element params = (Element) child(world.getDocumentElement(), "WorkEnd").cloneNode(true);
                long hour = System.currentTimeMillis() / 3600000 * 3600000;
                params.setAttribute("StartTime", String.valueOf(hour));
                params.setAttribute("StartHour", String.valueOf(java.time.Instant.ofEpochMilli(hour)
                        .atZone(java.time.ZoneId.systemDefault()).getHour()));
                new Block(0, 0).z(135, xml(params)).to(out);
                break;
            case 106:
                new Block(0, 0).z(135, xml(child(world.getDocumentElement(), "Tariff"))).to(out);
                break;
            case 108:
                driver.setAttribute("extraWork", f.get(1).toString());
                remove("ExtraWork");
                break;
        }
    }

    /** The driver goes on shift; a bought unlimit becomes the active one. */
    private void startWork(Element driver, Map<Integer, Object> f) {
        driver.setAttribute("status", "1");
        driver.setAttribute("endTime", f.get(1).toString());
        driver.setAttribute("services", Arrays.toString((int[]) f.get(2)));
        driver.setAttribute("extended", f.get(3).toString());
        for (Element u : all("Unlimit"))
            if (u.getAttribute("Num").equals(f.get(4).toString())) {
                remove("UnlimitParams");
                Element active = world.createElement("UnlimitParams");
                active.setAttribute("driverUnlimitName", u.getAttribute("Name"));
                active.setAttribute("driverUnlimitLeftSec", String.valueOf(num(u, "Days") * 86400));
                active.setAttribute("driverUnlimitPaymentType", u.hasAttribute("Type") ? u.getAttribute("Type") : "1");
                world.getDocumentElement().appendChild(active);
            }
    }

    /** The status reply: the asked list's orders (and the current ones), zones, stands, and the XML of what is pending. */
    private void status(int kind, int region, Element driver, ByteArrayOutputStream out) throws Exception {
        String list = OrderType.values()[kind].name();
        List<Element> orders = new ArrayList<>();
        List<Integer> route = new ArrayList<>();
        for (Element o : all("Order")) {
            Element zone = zone(num(o, "zone"));
            boolean inRegion = zone != null && (num(zone, "id") == region || num(zone, "parent") == region);
            if (flag(o, "current")) route.add(num(o, "id"));
            if (flag(o, "current") || list.equals("AllOrders") || (list.equals("RegionOrders") ? inRegion
                    : Arrays.asList(o.getAttribute("lists").split(" ")).contains(list)))
                orders.add(o);
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("Status");
        Element common = doc.createElement("CommonParams");
        common.setAttribute("canShowPreordersOnly", driver.getAttribute("canShowPreordersOnly"));
        common.setAttribute("restStatusReason", driver.getAttribute("restStatusReason"));
        root.appendChild(common);
        for (String name : new String[]{"UnlimitParams", "ExtraWork", "Prepayment"}) {
            Element pending = child(world.getDocumentElement(), name);
            if (pending != null) root.appendChild(doc.importNode(pending, true));
        }
        new Block(0, 0).i(12, num(driver, "status")).i(13, 0).i(17, num(driver, "stand")).i(15, 0).i(16, 0).i(19, 0)
                .i(53, 0).i(54, 0).i(52, 0).i(28, 0).i(124, kind)
                .a(55, route.stream().mapToInt(Integer::intValue).toArray()).z(135, xml(root)).to(out);
        List<Element> stands = stands();
        new Block(0, stands.size()).to(out);
        for (Element z : stands) new Block(3, 0).i(1, num(z, "id")).i(18, num(z, "min")).i(19, num(z, "max")).to(out);
        List<Element> zones = all("Zone");
        new Block(0, zones.size()).to(out);
        for (Element z : zones)
            new Block(6, 0).i(1, num(z, "id")).s(20, z.getAttribute("name")).d(21, num(z, "radius"))
                    .s(22, z.getAttribute("short")).i(77, num(z, "parent")).i(23, zones.indexOf(z)).to(out);
        new Block(0, orders.size()).to(out);
        for (Element o : orders)
            new Block(4, 0).i(1, num(o, "id")).i(6, 0).s(10, o.getAttribute("title")).d(11, num(o, "cost")).i(3, 0)
                    .d(114, num(o, "distance")).s(141, o.getAttribute("options")).i(49, num(o, "zone"))
                    .b(88, flag(o, "preorder")).to(out);
    }

    private List<Element> stands() {
        List<Element> stands = new ArrayList<>();
        for (Element z : all("Zone")) if (flag(z, "stand")) stands.add(z);
        return stands;
    }

    private Element zone(int id) {
        for (Element z : all("Zone")) if (num(z, "id") == id) return z;
        return null;
    }

    private List<Element> all(String tag) {
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < world.getElementsByTagName(tag).getLength(); i++)
            list.add((Element) world.getElementsByTagName(tag).item(i));
        return list;
    }

    private void remove(String tag) {
        Element e = child(world.getDocumentElement(), tag);
        if (e != null) e.getParentNode().removeChild(e);
    }

    private static Element child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(tag)) return (Element) n;
        return null;
    }

    private static int num(Element e, String attr) {
        return e.getAttribute(attr).isEmpty() ? 0 : Integer.parseInt(e.getAttribute(attr));
    }

    private static boolean flag(Element e, String attr) {
        return e.getAttribute(attr).equals("1");
    }

    private static String xml(Element e) throws Exception {
        StringWriter w = new StringWriter();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }

    /** One block of a reply: kind, count of the items that follow it, then its fields. */
    private static class Block {
        private final int kind, count;
        private final PacketBuffer fields = new PacketBuffer();
        private int size;

        Block(int kind, int count) {
            this.kind = kind;
            this.count = count;
        }

        private Block field(int key, int tag) {
            fields.writeByte(key);
            fields.writeByte(tag);
            size++;
            return this;
        }

        Block i(int key, int v) { field(key, 1).fields.writeInt(v); return this; }
        Block s(int key, String v) { field(key, 2).fields.writeString(v); return this; }
        Block b(int key, boolean v) { field(key, 3).fields.writeByte(v ? 1 : 0); return this; }
        Block d(int key, double v) { field(key, 5).fields.writeDouble(v); return this; }
        Block a(int key, int[] v) { field(key, 7).fields.writeIntArray(v); return this; }
        Block z(int key, String v) { field(key, 10).fields.writeCompressedString(v); return this; }

        void to(ByteArrayOutputStream out) {
            PacketBuffer head = new PacketBuffer();
            head.writeByte(kind);
            head.writeInt(count);
            head.writeShort(size);
            out.writeBytes(head.toByteArray());
            out.writeBytes(fields.toByteArray());
        }
    }
}
