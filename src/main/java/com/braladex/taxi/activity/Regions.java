/*
 * Shows a driver's screen with a list or grid of zones and special order rows, a row of stand
 * filters, and a status panel. onResume rebuilds the views from the column-count preference and
 * resets tariff state. When connected, it also starts a 30-second timer that asks for tariff
 * status while the session's workState is 0. Server replies arrive through onEvent: event 106
 * carries tariff XML for the status panel, and event 9 opens Orders only after loadOrders set
 * orderRequested and the reply's kind matches the session's order type.
 */
package com.braladex.taxi.activity;

import core.AppContext;
import core.ErrorReporter;
import model.FilterItem;
import model.Order;
import core.PhoneRequest;
import model.Zone;
import core.StatusText;
import core.Unlimit;

import ui.FilterAdapter;
import ui.OrderType;
import ui.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import driver.orders.AppEvent;
import driver.orders.OrderStatusResponse;
import driver.orders.XmlMessage;

import graphics.ColorResolver;
import graphics.DrawableLoader;

import com.braladex.taxi.R;

import xml.XmlReader;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

/**
 * Acts as click and long-click listener for the region view and as click listener for the filter
 * grid; onItemClick tells them apart by comparing the adapter.
 */
public class Regions extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private GridView regionGridView;
	private ListView regionListView;
	/**
	 * Only the view matching this adapter's isList flag is used by refreshLists, onItemClick and
	 * onItemLongClick.
	 */
	private RegionListAdapter regionAdapter;
	FilterAdapter filterAdapter;
	private GridView filterGrid;
	private View statusPanel;
	private MaterialButton statusButton;
	private MaterialButton unlimitButton;
	Timer refreshTimer;
	/**
	 * Launch intent, consumed once by handleNotification on the first order-status event.
	 */
	private Intent pendingIntent;
	/**
	 * Set by loadOrders and cleared by the matching event 9, so Orders opens only for lists this
	 * screen asked for; onResume clears it so a late reply does not reopen Orders.
	 */
	private boolean orderRequested = false;
	/**
	 * Last applied column count; setupViews still builds views on the first run because
	 * regionAdapter is null then.
	 */
	private int viewMode = 1;

	/**
	 * True only after parseTariffXml succeeds; updateStatusPanel shows the panel only when it is
	 * set.
	 */
	private boolean tariffLoaded = false;

	/**
	 * Defaults 1 and -1 match the parse defaults and resetState; a status above 1 replaces the
	 * planned-work-end text, and a negative vipMinHour means the plain variant.
	 */
	private int entryTariffStatus = 1;
	private int vipMinHour = -1;

	/**
	 * The panel shows only when connected, workState is 0 and tariff data is loaded; with
	 * requestFromServer false only visibility changes and button contents stay as last set.
	 */
	private void updateStatusPanel(boolean requestFromServer) {
		boolean vis = AppContext.session.connected && AppContext.session.workState == 0 && tariffLoaded;
		if (vis)
			statusPanel.setVisibility(View.VISIBLE);
		else
			statusPanel.setVisibility(View.GONE);
		if (!vis || !requestFromServer) return;
		// Example: status 3 puts StatusText.getName(3) in place of STATUS, uses the secondary icon
		// and hides the unlimit button; statuses above 4 get the text but keep the previous icon.
		if (entryTariffStatus > 1) {
			String text = getString(R.string.entryTariffStatusFormat);
			text = text.replace("STATUS", StatusText.getName(entryTariffStatus));
			statusButton.setText(Html.fromHtml(text));
			switch (entryTariffStatus) {
				case 2: statusButton.setIcon(DrawableLoader.tinted(R.drawable.ic_status_primary, ColorResolver.getColor(R.color.status_primary))); break;
				case 3: statusButton.setIcon(DrawableLoader.tinted(R.drawable.ic_status_secondary, ColorResolver.getColor(R.color.status_secondary))); break;
				case 4: statusButton.setIcon(DrawableLoader.tinted(R.drawable.ic_status_other, ColorResolver.getColor(R.color.status_other))); break;
			}
			unlimitButton.setVisibility(View.GONE);
		} else {
			if (vipMinHour < 0) {
				statusButton.setText(R.string.plannedWorkEnd);
				statusButton.setIcon(null);
			} else {
				statusButton.setIcon(DrawableLoader.tinted(R.drawable.ic_status_primary, ColorResolver.getColor(R.color.status_primary)));
				statusButton.setText(getString(R.string.plannedWorkEndVip));
			}
			unlimitButton.setText(Html.fromHtml(getString(R.string.driverUnlimit)));
			// Visible only when the last tariff parse left at least one Unlimit in the session.
			unlimitButton.setVisibility(AppContext.session.unlimits.size() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Requires workState non-zero, the opposite of the status panel's condition, so the two are
	 * never shown together.
	 */
	private void updateFilterGrid(boolean requestFromServer) {
		boolean visible = AppContext.session.connected && AppContext.session.standsEnabled && AppContext.session.workState != 0 && AppContext.session.getFilterItems().size() != 0;
		if (visible) {
			filterGrid.setVisibility(View.VISIBLE);
		} else {
			filterGrid.setVisibility(View.GONE);
			return;
		}
		if (requestFromServer) {
			filterAdapter.setItems(AppContext.session.getFilterItems());
			// One column per filter item, so all items sit in a single row.
			if (AppContext.session.getFilterItems().size() > 0) filterGrid.setNumColumns(AppContext.session.getFilterItems().size());
		}
		filterGrid.invalidateViews();
	}

	/**
	 * Reloads adapter data, redraws whichever view is active, then reloads filter items from the
	 * session.
	 */
	private void refreshLists() {
		regionAdapter.refresh();
		if (regionAdapter.isList)
			regionListView.invalidateViews();
		else
			regionGridView.invalidateViews();
		updateFilterGrid(true);
	}

	private void setupViews() {
		// The preference is stored as a string; an unparsable value leaves the default of 1
		// column.
		String columnCountSetting = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.prefColumnCount), "1");
		int columnCount = 1;
		try {
			columnCount = Integer.parseInt(columnCountSetting);
		} catch (Exception ex) {
		}
		// Keeps the existing layout when the column count is unchanged, so onResume does not call
		// setContentView every time.
		if (regionAdapter != null &&  viewMode == columnCount) return;
		viewMode = columnCount;
		
		// isList is read from the new adapter to choose between the list and grid layouts.
		regionAdapter = new RegionListAdapter(this, columnCount);
		regionAdapter.refresh();

		if (regionAdapter.isList) {
			setContentView(R.layout.regions_list);
			regionListView = findViewById(R.id.regionList);
			regionListView.setAdapter(regionAdapter);
			regionListView.setOnItemClickListener(this);
			regionListView.setOnItemLongClickListener(this);
		} else {
			setContentView(R.layout.regions_grid);
			regionGridView = findViewById(R.id.regionGrid);
			regionGridView.setAdapter(regionAdapter);
			regionGridView.setNumColumns(columnCount);
			regionGridView.setOnItemClickListener(this);
			regionGridView.setOnItemLongClickListener(this);
		}

		// Looked up again after each setContentView because earlier references belong to the
		// replaced layout.
		filterGrid = findViewById(R.id.filterGrid);
		filterAdapter = new FilterAdapter(this, AppContext.session.getFilterItems());
		if (AppContext.session.getFilterItems().size() > 0) filterGrid.setNumColumns(AppContext.session.getFilterItems().size());
		filterGrid.setAdapter(filterAdapter);
		filterGrid.setOnItemClickListener(this);

		statusPanel = findViewById(R.id.statusPanel);
		// Stays hidden until updateStatusPanel sees connection, workState 0 and loaded tariff
		// data.
		statusPanel.setVisibility(View.GONE);
		statusButton = findViewById(R.id.statusButton);
		statusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext.session.plannedWorkEndMode = 0;
				Intent itn = new Intent(Regions.this, PlannedWorkEndActivity.class);
				itn.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(itn);
			}
		});
		unlimitButton = findViewById(R.id.unlimitButton);
		unlimitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent itn = new Intent(Regions.this, DriverUnlimitAndStartWork.class);
				itn.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(itn);
			}
		});

		initBaseViews();
	}

	/**
	 * Returns false on a null root or any exception. Unlimits are cleared before refilling, so an
	 * exception midway leaves only the entries read before it; the caller stores the result in
	 * tariffLoaded.
	 */
	private boolean parseTariffXml(String xml) {
		try {
			Element root = XmlReader.parse(xml);
			if (root == null) return false;
			entryTariffStatus = XmlReader.getInt(root, "EntryTariffStatus", 1);
			vipMinHour = XmlReader.getInt(root, "VIPMinHour", -1);

			AppContext.session.unlimits.clear();
			Element unlimitsElem = XmlReader.getChild(root, "Unlimits");
			if (unlimitsElem != null) {
				List<Element> elems = XmlReader.getChildren(unlimitsElem, "Unlimit");
				for (Element elem : elems) {
					// Each entry is built from its element and the Num value read from it.
					AppContext.session.unlimits.add(Unlimit.parse(elem, XmlReader.getInt(elem, "Num")));
				}
			}
			return true;
		} catch (Exception e) {
			ErrorReporter.error(this, "Ошибка при разборе xml с параметрами планируемого времени работы");
			return false;
		}
	}

	/**
	 * Full access allows every kind. Otherwise only Current and MyPreorder are allowed, plus
	 * Preorder when the session permits preorders; Region falls to the default and is refused.
	 */
	private boolean isTypeAllowed(RegionListAdapter.ItemKind kind) {
		if (AppContext.session.hasFullAccess()) return true;
		switch (kind) {
			case Near:
			case Interurban:
			case NotInit:
			case All:
			case Free:
				return false;
			case Current:
			case MyPreorder:
				return true;
			case Preorder:
				return AppContext.session.preordersAllowed;
			default:
				return false;
		}
	}
	
	/**
	 * A positive NotificationProposedOrderId loads the near-orders list; loadOrders sets
	 * orderRequested, so the following event 9 opens Orders.
	 */
	private void handleNotification() {
		if (pendingIntent == null) return;
		int proposedOrderId = pendingIntent.getIntExtra("NotificationProposedOrderId", -1);
        // Cleared before acting so later events do not repeat the request.
        pendingIntent = null;
		if (proposedOrderId > 0)
			loadOrders(OrderType.NearOrders, 0);
	}

	/**
	 * Hides the status panel through tariffLoaded until a fresh tariff reply is parsed.
	 */
	private void resetState() {
		tariffLoaded = false;
		entryTariffStatus = 1;
		vipMinHour = -1;
		AppContext.session.unlimits.clear();
	}
	
	/**
	 * Does nothing for the stand already entered; on confirmation sends enterStand and then asks
	 * for an update.
	 */
	private void confirmEnterStand(final int filterItemId, String filterItemCaption) {
		if (AppContext.session.currentStandId == filterItemId) return;

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(String.format("Встать в стоянку\n%s?", filterItemCaption));
		alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AppContext.client.enterStand(filterItemId);
				AppContext.client.requestUpdate(false);
			}
		});
		alert.setNegativeButton("Нет", null);
		alert.create().show();
	}

	/**
	 * Runs on the Timer thread and only sends a request; UI changes follow through event 106.
	 */
	private void pollOnlineStatus() {
		if (AppContext.session.connected && AppContext.session.workState == 0)
			AppContext.client.requestTariffStatus();
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an instance already on the back stack instead of stacking a
	 * new one.
	 */
	public static void launch(Context caller) {
		AppContext.session.refreshState();
		Intent itn = new Intent(caller, Regions.class);
		itn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		caller.startActivity(itn);		
	}
	
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingIntent = getIntent();
    }	
	
	@Override public void onBackPressed() {
		// Back goes to the home screen and closes this one instead of returning to the previous
		// activity.
		Navigator.openHome(this);
		finish();
	}
	
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override public void fillMenu(Menu menu) {
		super.fillMenu(menu);
		// Item ids 12 and 10 must match the cases in onOptionsItemSelected.
		if (AppContext.session.connected && AppContext.session.canCreateOrder)
			menu.add(0, 12, 3, "Создать заказ");
		if (AppContext.session.canViewStandStats)
			menu.add(0, 10, 0, "Водители в стоянках");
	}
	
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 12:
            	AppContext.client.createOrder();
                break;
            case 10:
            	startActivity(new Intent(this, DriversAtSubareasStatistics.class));
            	break;
            case 13:
            	showScreen(Settings.class);
            	break;
        }
        return super.onOptionsItemSelected(item);
    }	

	/**
	 * Order matters: session state is refreshed before views are built, and tariff state is reset
	 * so the panel stays hidden until a new reply arrives.
	 */
	@Override protected void onResume() {
		super.onResume();
		orderRequested = false;
		AppContext.session.refreshState();
		setupViews();
		resetState();
		updateStatusPanel(false);
		refreshLists();
		
		if (AppContext.session.connected) {
			if (AppContext.session.workState == 0)
				AppContext.client.requestTariffStatus();
			refreshTimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override public void run() {
					pollOnlineStatus();
				}
			};
			// First run after 0 ms, then every 30 000 ms until onPause cancels it.
			refreshTimer.schedule(task, 0, 30 * 1000);
		}

		// One-shot flag: cleared before the update request, and refreshCounter restarts from 0.
		if (AppContext.refreshOnResume) {
			AppContext.refreshOnResume = false;
			AppContext.client.requestUpdate(false);
			AppContext.refreshCounter = 0;
		}
	}
	
	@Override protected void onPause() {
		// A cancelled Timer cannot be rescheduled, so onResume creates a new one.
		if (refreshTimer != null) refreshTimer.cancel();
		refreshTimer = null;
		super.onPause();
	}

	@Override public void onEvent(AppEvent evt) {
		super.onEvent(evt);
		switch (evt.type) {
			// Only acts when connected with workState 0; it resets tariff state and asks again.
			case 1:
				if (!AppContext.session.connected || AppContext.session.workState != 0) return;
				resetState();
				updateStatusPanel(false);
				AppContext.client.requestTariffStatus();
				break;
			case 5:
				refreshLists();
				break;
			case 9:
				// Lists and panel are refreshed for every order-status reply before deciding
				// whether to navigate.
				refreshLists();
				updateStatusPanel(false);
				handleNotification();
				OrderStatusResponse response = (OrderStatusResponse) evt;
				// only react to the answer for the order list that was requested
				if (AppContext.session.orderType.ordinal() != response.orderKind)
					return;
				if (!orderRequested) return;
				orderRequested = false;

				switch (AppContext.session.orderType) {
					case NearOrders:
					case Preorders:
					case DriverFreeOrders:
					case NotInitOrders:
					case InterurbanOrders:
					case RegionOrders:
						startActivity(new Intent(this, Orders.class));
						break;
					// AllOrders needs a non-null list and MyPreorders a non-empty one; the other
					// kinds open Orders unconditionally.
					case AllOrders:
						if (AppContext.session.orders != null)
							startActivity(new Intent(this, Orders.class));
						break;
					case MyPreorders:
						ArrayList<Order> items = AppContext.session.orders;
						if (items != null && items.size() > 0)
							startActivity(new Intent(this, Orders.class));
						break;
				}
				break;
			case 72:
				// A fresh PhoneRequest is placed in the session before the phone editor opens.
				AppContext.session.phoneRequest = new PhoneRequest();
				OrderPhoneEdit.start(this, false);
				break;
			case 106: {
				// The parse result decides panel visibility; passing true then refreshes the
				// button texts and icons.
				tariffLoaded = parseTariffXml(((XmlMessage) evt).xml);
				updateStatusPanel(true);
			}
		}
	}

	@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Adapter adapter = parent.getAdapter();
		// Any other adapter is the filter grid, whose items are FilterItem.
		if (adapter == regionAdapter) {
			// Items are either a Zone or a RegionListAdapter.ItemKind for the special rows.
			// Regions map to the Region kind for the access check.
			Object item = (regionAdapter.isList ? regionListView : regionGridView).getItemAtPosition(position);
			RegionListAdapter.ItemKind kind = item instanceof Zone
					? RegionListAdapter.ItemKind.Region
					: (RegionListAdapter.ItemKind) item;
			if (!isTypeAllowed(kind)) {
				AppContext.showMessage(AppContext.session.restrictionMessage);
				return;
			}
			if (item instanceof Zone) {
				Zone region = (Zone) item;
				loadOrders(OrderType.RegionOrders, region.id);
			} else {
				// Clears any region left by an earlier long-click on a zone.
				AppContext.session.selectedRegion = null;
				switch  ((RegionListAdapter.ItemKind) item) {
					case MyPreorder:
						loadOrders(OrderType.MyPreorders, 0); 
						break;
					case Interurban:
						loadOrders(OrderType.InterurbanOrders,  0); 
						break;
					case Preorder:
						loadOrders(OrderType.Preorders,  0); 
						break;
					case Near:
						loadOrders(OrderType.NearOrders,  0); 
						break;
					case All:
						loadOrders(OrderType.AllOrders,  0); 
						break;
					case NotInit:
						loadOrders(OrderType.NotInitOrders,  0); 
						break;
					case Free:
						loadOrders(OrderType.DriverFreeOrders,  0); 
						break;
					case Current:
						// With exactly one current order its screen opens directly; otherwise
						// openCurrentActivity shows the list.
						if (AppContext.session.currentOrders.size() == 1)
							startActivity(new Intent(this,AppContext.currentOrderActivity()));
						else 
							openCurrentActivity();
						break;
				}
			}
		} else {
			FilterItem item = (FilterItem) filterAdapter.getItem(position);
			confirmEnterStand(item.id, item.caption);
		}
	}

	/**
	 * Only the region view registers this listener. selectedRegion is set for any zone, but
	 * Subregions opens only when it has subregions; returning true consumes the long press.
	 */
	@Override public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		Object item = (regionAdapter.isList ? regionListView : regionGridView).getItemAtPosition(position);
		if (item instanceof Zone) {
			AppContext.session.selectedRegion = (Zone)item;
			if (AppContext.session.selectedRegion.subregions.size() > 0) {
				startActivity(new Intent(this, Subregions.class));
			}
		}
		return true;
	}
	
	private void openCurrentActivity() {
		Intent itn = new Intent(this, AppContext.currentOrdersActivity());
		itn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(itn);
	}	
	
	public void loadOrders(OrderType type, int regionId) {
		// Set before the request so the matching event 9 is recognised; non-region lists pass 0 to
		// findRegion.
		orderRequested = true;
		ErrorReporter.log(this, String.format("StartUpdate orderType=%s, regionId=%d", type.name(), regionId));
		AppContext.session.startUpdate(type, AppContext.session.findRegion(regionId));
		AppContext.client.requestUpdate(false);
	}
}
