/*
 * Decodes an order-status response: read() takes scalar fields from a first block, then fills the
 * tariff, zone and order lists from further blocks, and last parses an XML string from that first
 * block for optional acquiring, break, unlimited-tariff, preliminary-order, extra-work and
 * prepayment data. Each list helper asks readBlock for a header block whose count gives how many
 * item blocks follow. readBlock is given no position, so the order of calls in read() decides
 * which blocks each helper consumes. Every field starts at the constructor's default and keeps it
 * when the packet or XML omits the value.
 */
package driver.orders;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Element;

import model.AcquiringOrder;
import model.PayType;
import model.UnlimitInfo;
import model.Zone;
import model.Order;
import model.FilterItem;
import core.AppContext;
import util.ValueParser;
import xml.XmlReader;

public class OrderStatusResponse extends AppEvent {
    public int bonus;
    public int cost;
    public int duration;
    public int extraCount;
    public int flags;
    public long leftDriverPageTime;
    public int maxPrice;
    public int minPrice;
    public String orderText;
    public int orderKind;
    public int penalty;
    public int rating;
    public int seatCount;
    public int sortOrder;
    public int stopCount;
    public int subStatus;
    public int zoneId;

    /**
     * Non-static inner class, so each instance belongs to an enclosing response. parseOrderXml
     * creates one only when the XML has an ExtraWork element, and endTimes then holds one (H, T)
     * pair per EndTime child, in document order.
     */
    public class ExtraWork {
        public int tariffStatus;
        public long expiryTime;
        public boolean active;
        public ArrayList<Pair<Integer, Long>> endTimes;

        public ExtraWork() {
            tariffStatus = 0;
            expiryTime = 0L;
            active = false;
            endTimes = new ArrayList<>();
        }
    }

    public AcquiringOrder acquiringOrder;
    public boolean canShowPreordersOnly;
    public String comment;
    public Vector<Order> blockList;
    public int status;
    public PayType payType;
    public Vector<FilterItem> tariffList;
    public Vector<Zone> zoneList;
    public int[] blockIds;
    public int dropCount;

    /**
     * One entry per O child of NewPrelimOrders in the XML; id and declText start as 0 and the
     * empty string until they are filled.
     */
    public class PrelimOrder {
        public int id;
        public String declText;

        public PrelimOrder() {
            id = 0;
            declText = "";
        }
    }

    public Vector<PrelimOrder> prelimOrders;
    public int endTime;
    public Prepayment prepayment;
    public int startTime;
    public long maxEndBreakTime;
    public int reserved;
    public String restStatusReason;
    public long timeLimit;
    public UnlimitInfo unlimitInfo;
    public ExtraWork extraWork;
    public int deadline;
    public int priority;
    public int pickupCount;
    public int[] routeIds;

    /**
     * Created only when the XML has a Prepayment element; otherwise the prepayment field stays
     * null.
     */
    public class Prepayment {
        public int state;
        public int amount;
        public int orderId;
        public String orderInfo;

        public Prepayment() {
            state = 0;
            amount = 0;
            orderId = 0;
            orderInfo = "";
        }
    }

    /**
     * Sets the values a response keeps when a field is missing: lists are empty, optional objects
     * are null, and priority, sortOrder and deadline are -1. read() uses Integer.MIN_VALUE, not
     * -1, as the missing-value default for startTime, endTime and deadline, so after read() an
     * absent deadline is Integer.MIN_VALUE.
     */
    public OrderStatusResponse() {
        status = 0;
        subStatus = 0;
        timeLimit = 0L;
        zoneId = 0;
        cost = 0;
        duration = 0;
        bonus = 0;
        flags = 0;
        penalty = 0;
        pickupCount = 0;
        dropCount = 0;
        stopCount = 0;
        seatCount = 0;
        extraCount = 0;
        reserved = 0;
        payType = null;
        minPrice = 0;
        maxPrice = 0;
        rating = 0;
        tariffList = new Vector<>();
        zoneList = new Vector<>();
        blockList = new Vector<>();
        prelimOrders = new Vector<>();
        acquiringOrder = null;
        unlimitInfo = null;
        orderKind = 0;
        priority = -1;
        sortOrder = -1;
        blockIds = null;
        startTime = 0;
        endTime = 0;
        deadline = -1;
        comment = null;
        leftDriverPageTime = 0L;
        canShowPreordersOnly = false;
        maxEndBreakTime = 0L;
        restStatusReason = "";
        routeIds = null;
        orderText = null;
        extraWork = null;
        prepayment = null;
    }

    /**
     * Reads more optional scalars from the reader that read() got first. Start, end and deadline
     * default to Integer.MIN_VALUE, so an absent time can be told apart from a sent 0 or -1. The
     * counts and extraCount default to 0 and comment defaults to null.
     */
    private void readCommonFields(PacketReader pr) {
        pickupCount = pr.optInt(3, 0);
        dropCount = pr.optInt(6, 0);
        startTime = pr.optInt(7, Integer.MIN_VALUE);
        endTime = pr.optInt(57, Integer.MIN_VALUE);
        comment = pr.optString(70, null);
        deadline = pr.optInt(58, Integer.MIN_VALUE);
        extraCount = pr.optInt(158, 0);
    }

    /**
     * Reads a header block whose count is the number of zones, then one item block per zone
     * through readBlock(6). The loop decrements count on the reader itself: for a count of 2 the
     * test sees 2 and then 1, runs twice and leaves count at -1. A zero or negative count adds
     * nothing. Zones are appended after any already in zoneList.
     */
    private void readZones() throws Exception {
        PacketReader rdr = readBlock(0);
        while (rdr.count-- > 0) {
            PacketReader rdr2 = readBlock(6);
            Zone zone = new Zone();
            zone.id = rdr2.getInt(1);
            zone.name = rdr2.getString(20);
            zone.radius = rdr2.getNumber(21);
            zone.shortName = rdr2.getString(22);
            zone.parentId = rdr2.optInt(77, 0);
            zone.sortIndex = rdr2.optInt(23, 0);
            zone.description = rdr2.optString(10, "");
            zoneList.addElement(zone);
        }
    }

    /**
     * Builds one Order per item block, read through readBlock(4), after a header block that gives
     * the count, and appends each to blockList. Fields read with get have no default here, while
     * each opt read supplies the value used when the field is absent.
     */
    private void readBlocks() throws Exception {
        PacketReader rdr = readBlock(0);
        while (rdr.count-- > 0) {
            PacketReader rdr2 = readBlock(4);
            Order order = new Order();
            order.id = rdr2.getInt(1);
            order.kind = rdr2.getInt(6);
            order.title = rdr2.getString(10);
            order.cost = rdr2.getNumber(11);
            order.stage = rdr2.getInt(3);
            order.categoryId = rdr2.optInt(34, -1);
            order.flags = rdr2.optInt(152, 0);
            order.comment = rdr2.optString(44, "");
            order.description = rdr2.optString(4, "");
            order.markerType = rdr2.optInt(153, 0);
            order.markerFlags = rdr2.optInt(154, 0);
            order.labelText = rdr2.optString(155, "");
            // A label colour is set only when there is label text. Field 156 holds the hex part
            // and gets a leading #, so a missing colour gives "#CDCDCD" and a sent "FF0000" gives
            // "#FF0000".
            if (!TextUtils.isEmpty(order.labelText)) {
                order.labelColor = "#" + rdr2.optString(156, "CDCDCD");
            }
            order.distance = rdr2.getNumber(114);
            order.note = rdr2.optString(122, "");
            order.tariffId = rdr2.optInt(128, -1);
            // From version 7.0.0.2724 the options arrive as one field, before that as separate fields
            if (AppContext.session.isVersionAtLeast("7.0.0.2724")) {
                order.options.loadFrom(rdr2.getString(141));
                order.extrasEnabled = rdr2.optBoolean(142, false);
                order.extrasRequired = rdr2.optBoolean(143, false);
            } else {
                // Older layout: five separate option values in fixed order from fields 8, 9, 45,
                // 46 and 47, the last three empty when absent.
                order.options.addValue(rdr2.getString(8));
                order.options.addValue(rdr2.getString(9));
                order.options.addValue(rdr2.optString(45, ""));
                order.options.addValue(rdr2.optString(46, ""));
                order.options.addValue(rdr2.optString(47, ""));
                // Field 41 holds per-option values, parsed into options by position. Parsing stops
                // at the shorter of the array and the option list, so with 3 strings and 5 options
                // only the first 3 options get values, and any extra strings are ignored.
                String[] longs = rdr2.optStringArray(41, new String[0]);
                int i = 0;
                while (i < longs.length && i < order.options.size()) {
                    order.options.get(i).value = ValueParser.parse(longs[i]);
                    i++;
                }
            }
            // Field 6 is read a second time here: kind above uses get, while kindCode falls back
            // to -1 when the field is absent.
            order.kindCode = rdr2.optInt(6, -1);
            order.zoneId = rdr2.optInt(49, -1);
            order.createdTime = rdr2.optLong(50, 0L);
            order.startTime = rdr2.optLong(87, 0L);
            order.acceptTime = rdr2.optLong(162, 0L);
            order.arrivalTime = rdr2.optLong(110, 0L);
            order.finishTime = rdr2.optLong(56, 0L);
            order.preorder = rdr2.optBoolean(88, false);
            order.clientRating = rdr2.optInt(91, -1);
            order.carClassId = rdr2.optInt(159, -1);
            order.paymentType = rdr2.optInt(138, 0);
            order.paymentState = rdr2.optInt(139, -1);
            order.cashless = rdr2.optBoolean(146, false);
            order.paymentInfo = rdr2.optString(148, "");
            order.bonusAmount = rdr2.optInt(151, 0);
            order.discount = rdr2.optInt(163, 0);
            order.urgent = rdr2.optBoolean(164, false);
            blockList.add(order);
        }
    }

    /**
     * Uses the same header-then-items pattern as the other list helpers, with item blocks from
     * readBlock(3). Each FilterItem keeps an id and a min/max pair from fields 18 and 19.
     */
    private void readTariffs() throws Exception {
        PacketReader rdr = readBlock(0);
        while (rdr.count-- > 0) {
            PacketReader rdr2 = readBlock(3);
            FilterItem item = new FilterItem();
            item.id = rdr2.getInt(1);
            item.minValue = rdr2.getInt(18);
            item.maxValue = rdr2.getInt(19);
            tariffList.addElement(item);
        }
    }

    /**
     * Does nothing for a null or empty string, which leaves every XML-backed field at its
     * constructor default. Each top-level element is optional and handled on its own: a missing
     * AcquiringOrder, UnlimitParams, ExtraWork or Prepayment leaves that object null, and a
     * missing CommonParams keeps the zero, false and empty-string defaults.
     */
    private void parseOrderXml(String xmlContent) throws Exception {
        if (TextUtils.isEmpty(xmlContent)) return;
        
        Element root = XmlReader.parse(xmlContent);
        
        Element acqOrderEl = XmlReader.getChild(root, "AcquiringOrder");
        if (acqOrderEl != null) {
            acquiringOrder = new AcquiringOrder();
            acquiringOrder.state = XmlReader.getInt(acqOrderEl, "State");
            acquiringOrder.payUrl = XmlReader.optString(acqOrderEl, "PayUrl", null);
            acquiringOrder.bankOrderId = XmlReader.optString(acqOrderEl, "BankOrderId", null);
        }
        
        Element commonParams = XmlReader.getChild(root, "CommonParams");
        if (commonParams != null) {
            leftDriverPageTime = XmlReader.getLong(commonParams, "leftDriverPageTime", 0L);
            // Any nonzero value counts as true; 0 or a missing value gives false.
            canShowPreordersOnly = XmlReader.getInt(commonParams, "canShowPreordersOnly", 0) != 0;
            maxEndBreakTime = XmlReader.getLong(commonParams, "maxEndBreakTime", 0L);
            restStatusReason = XmlReader.optString(commonParams, "restStatusReason", "");
        }
        
        Element unlimitParams = XmlReader.getChild(root, "UnlimitParams");
        if (unlimitParams != null) {
            unlimitInfo = new UnlimitInfo();
            // The payment type defaults to 1 rather than 0 when the XML omits it.
            unlimitInfo.paymentType = XmlReader.getInt(unlimitParams, "driverUnlimitPaymentType", 1);
            unlimitInfo.leftSeconds = XmlReader.getLong(unlimitParams, "driverUnlimitLeftSec", 0L);
            unlimitInfo.name = XmlReader.optString(unlimitParams, "driverUnlimitName", "");
            unlimitInfo.simple = XmlReader.optBoolean(unlimitParams, "Simple", false);
            unlimitInfo.suburban = XmlReader.optBoolean(unlimitParams, "Suburban", false);
            unlimitInfo.interurban = XmlReader.optBoolean(unlimitParams, "Interurb", false);
        }
        
        Element newPrelimOrders = XmlReader.getChild(root, "NewPrelimOrders");
        if (newPrelimOrders != null) {
            // Adds to prelimOrders rather than replacing it, one entry per O child.
            for (Element orderEl : XmlReader.getChildren(newPrelimOrders, "O")) {
                PrelimOrder prelim = new PrelimOrder();
                prelim.id = XmlReader.getInt(orderEl, "Id");
                prelim.declText = XmlReader.getText(orderEl, "UtterNewDeclText");
                prelimOrders.add(prelim);
            }
        }
        
        Element extraWorkEl = XmlReader.getChild(root, "ExtraWork");
        if (extraWorkEl != null) {
            extraWork = new ExtraWork();
            extraWork.tariffStatus = XmlReader.getInt(extraWorkEl, "TariffStatus");
            extraWork.expiryTime = XmlReader.getLong(extraWorkEl, "ExpiryTime");
            
            for (Element endTimeEl : XmlReader.getChildren(extraWorkEl, "EndTime")) {
                int h = XmlReader.getInt(endTimeEl, "H");
                long t = XmlReader.getLong(endTimeEl, "T");
                extraWork.endTimes.add(new Pair<>(h, t));
            }
        }
        
        Element prepaymentEl = XmlReader.getChild(root, "Prepayment");
        if (prepaymentEl != null) {
            prepayment = new Prepayment();
            prepayment.state = XmlReader.getInt(prepaymentEl, "State", 0);
            prepayment.amount = XmlReader.getInt(prepaymentEl, "Amount");
            prepayment.orderId = XmlReader.getInt(prepaymentEl, "OrderId");
            prepayment.orderInfo = XmlReader.getText(prepaymentEl, "OrderInfo");
        }
    }

    /**
     * Reads the main block first and keeps its reader. readCommonFields runs on that reader before
     * the three list helpers, and the XML in field 135 of the same first block is parsed only
     * after the tariff, zone and order lists have been read.
     */
    @Override
    void read() throws Exception {
        PacketReader rdr = readBlock(0);
        status = rdr.getInt(12);
        subStatus = rdr.getInt(13);
        timeLimit = rdr.optLong(76, 0L);
        zoneId = rdr.getInt(17);
        cost = rdr.getInt(15);
        duration = rdr.getInt(16);
        flags = rdr.getInt(19);
        minPrice = rdr.getInt(53);
        maxPrice = rdr.getInt(54);
        bonus = rdr.optInt(60, 0);
        penalty = rdr.optInt(73, 0);
        rating = rdr.getInt(52);
        seatCount = rdr.getInt(28);
        // routeIds and blockIds stay null when their array fields, 55 and 125, are absent, so code
        // using them has to allow for null. orderText becomes the empty string rather than null.
        routeIds = rdr.optIntArray(55, null);
        payType = PayType.fromString(rdr.optString(132, null));
        orderKind = rdr.getInt(124);
        priority = rdr.optInt(149, -1);
        blockIds = rdr.optIntArray(125, null);
        orderText = rdr.optString(137, "");
        sortOrder = rdr.optInt(147, -1);
        
        readCommonFields(rdr);
        readTariffs();
        readZones();
        readBlocks();
        
        parseOrderXml(rdr.optString(135, null));
    }
}
