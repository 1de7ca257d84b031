/*
 * Keeps what the server last reported and what the screens chose. AppContext.deliver passes each
 * event to apply, which copies login data, stand statistics or a status reply into the fields. The
 * status path rebuilds the order lists, the region tree and the stand captions from scratch each
 * time. The choice fields, such as orderType, selectedRegion, the services and the unlimit, are
 * set by screens and read by DispatchClient when it builds requests.
 */
package core;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

import driver.orders.AppEvent;
import driver.orders.OrderStatusResponse;
import driver.orders.LoginResponse;
import driver.orders.SubareaStatisticsResponse;
import model.FilterItem;
import model.Order;
import model.UnlimitInfo;
import model.Zone;
import ui.OrderType;
import ui.PluralFormat;
import util.ValueParser;

/** The driver's state as the server last told it, and the choices the screens made. */
public class Session {
    public boolean connected;
    public String version;
    public String currency = "";
    public boolean standsEnabled;
    public boolean canCreateOrder;
    public boolean canViewStandStats;
    public ArrayList<Pair<Integer, String>> additionalServices = new ArrayList<>();

    public int workState;
    /**
     * Stays null until the first status reply.
     */
    public ArrayList<Order> orders;
    public ArrayList<Order> currentOrders = new ArrayList<>();
    public int activeOrderId;
    public int currentStandId;
    public ArrayList<Zone> regions = new ArrayList<>();
    /**
     * Every zone of the last status reply, flat; regions holds only the top-level ones, with the
     * rest placed under their parents.
     */
    private ArrayList<Zone> zones = new ArrayList<>();
    private ArrayList<FilterItem> stands = new ArrayList<>();
    public OrderStatusResponse.Prepayment prepayment;
    public OrderStatusResponse.ExtraWork extraWorkOffer;
    public UnlimitInfo activeUnlimit;
    public boolean preordersAllowed;
    public String restrictionMessage = "";
    public ArrayList<Pair<String, Integer>> standStatistics = new ArrayList<>();
    public final ArrayList<Unlimit> unlimits = new ArrayList<>();

    public OrderType orderType = OrderType.AllOrders;
    public Zone selectedRegion;
    public int[] selectedServices;
    public boolean statusExtended;
    public Unlimit selectedUnlimit;
    public int selectedWorkHours;
    public int plannedWorkEndMode;
    public PhoneRequest phoneRequest;
    public boolean unlimitPending;

    /** Connects and logs in while not connected. */
    public void refreshState() {
        if (!connected) AppContext.client.connect();
    }

    /** The next update request asks for this list (of this region). */
    public void startUpdate(OrderType type, Zone region) {
        orderType = type;
        selectedRegion = region;
    }

    public Zone findRegion(int id) {
        for (Zone zone : zones)
            if (zone.id == id) return zone;
        return null;
    }

    public ArrayList<FilterItem> getFilterItems() {
        // A copy, so callers can change the list without touching the session's own.
        return new ArrayList<>(stands);
    }

    public boolean hasFullAccess() {
        // TextUtils.isEmpty also counts null as empty, so a missing reason means full access.
        return TextUtils.isEmpty(restrictionMessage);
    }

    /** Compares dotted numbers part by part: 7.0.0.2724 is at least 7.0.0.999. */
    public boolean isVersionAtLeast(String wanted) {
        if (version == null) return false;
        String[] have = version.split("\\."), want = wanted.split("\\.");
        // A missing part counts as 0, so 7.1 and 7.1.0 compare as equal and the result is true.
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            long a = i < have.length ? ValueParser.parse(have[i]) : 0;
            long b = i < want.length ? ValueParser.parse(want[i]) : 0;
            if (a != b) return a > b;
        }
        return true;
    }

    /** "" when no unlimit is active. */
    public String getUnlimitTimeLeft() {
        if (activeUnlimit == null) return "";
        long s = activeUnlimit.leftSeconds;
        // From one day up only whole days show: 200000 s gives 2 days. Below that, 5400 s gives 1
        // h 30 min.
        if (s >= 86400)
            return String.format("%d %s", s / 86400, PluralFormat.plural((int) (s / 86400), "день", "дня", "дней"));
        return String.format("%d ч. %d мин.", s / 3600, s % 3600 / 60);
    }

    void apply(AppEvent event) {
        if (event instanceof LoginResponse) {
            LoginResponse login = (LoginResponse) event;
            // Only result code 0 marks the session connected; the other fields are copied either
            // way.
            connected = login.resultCode == 0;
            version = login.version;
            currency = login.currency;
            standsEnabled = login.standsEnabled;
            canCreateOrder = login.canCreateOrder;
            canViewStandStats = login.canViewStandStats;
            additionalServices = login.services;
        } else if (event instanceof SubareaStatisticsResponse) {
            standStatistics = ((SubareaStatisticsResponse) event).rows;
        } else if (event instanceof OrderStatusResponse) {
            applyStatus((OrderStatusResponse) event);
        }
    }

    private void applyStatus(OrderStatusResponse r) {
        workState = r.status;
        currentStandId = r.zoneId;
        currentOrders = new ArrayList<>();
        // Current orders follow the order of routeIds, and ids with no match in blockList are
        // skipped.
        if (r.routeIds != null)
            for (int id : r.routeIds)
                for (Order order : r.blockList)
                    if (order.id == id) currentOrders.add(order);
        orders = new ArrayList<>(r.blockList);
        // removeAll drops every element equal to a current order, so orders holds the rest of
        // blockList.
        orders.removeAll(currentOrders);
        // The first route order is the active one; 0 when there is none.
        activeOrderId = currentOrders.isEmpty() ? 0 : currentOrders.get(0).id;

        zones = new ArrayList<>(r.zoneList);
        regions = new ArrayList<>();
        for (Zone zone : zones) {
            // Parents are looked up in the full zone list filled above, so a subregion may come
            // before its parent in the reply. A zone whose parent is not found belongs to no
            // region, but findRegion still finds it.
            Zone parent = findRegion(zone.parentId);
            if (zone.parentId == 0) regions.add(zone);
            else if (parent != null) parent.subregions.add(zone);
        }
        for (FilterItem stand : r.tariffList) {
            Zone zone = findRegion(stand.id);
            // Stands are matched to zones by id; one with no matching zone shows its id as the
            // caption.
            stand.caption = zone == null ? String.valueOf(stand.id) : zone.shortName;
        }
        stands = new ArrayList<>(r.tariffList);

        prepayment = r.prepayment;
        extraWorkOffer = r.extraWork;
        activeUnlimit = r.unlimitInfo;
        preordersAllowed = r.canShowPreordersOnly;
        restrictionMessage = r.restStatusReason;
    }
}
