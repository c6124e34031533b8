/*
 * Shows an order's tracking entries in a list and lets the user edit a tracking number, scan one
 * with a barcode scanner, or follow a shipment in an embedded web page. bindItem reads the order
 * JSON's "order_tracking" array into trackingData and gives it to a TrackListAdapter, and
 * showTrackingPopup opens either the edit dialog (isCardExpanded) or the tracking dialog
 * (showTrackingDialog) for a list position. The edit dialog hands status loading, syncing and
 * saving to a TrackingPresenter, which answers through the TrackingView callbacks that toggle
 * loaders and dismiss dialogs. Resources r is set in onActivityCreated, and the owner must call
 * setToolbar and setOrder before the menu is built or a dialog is used. The chosen carrier id is
 * kept in preferences under "selected_carrier_id" so the carrier spinner reopens on it.
 */
package com.tordabex.orders.tracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.ParentActivity;
import com.tordabex.base.ObjectDetailFragment;
import com.tordabex.connection.RequestParams;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.orders.detail.tabs.TrackListAdapter;
import com.tordabex.orders.details.tabs.tracking.scanner.ScannerActivity;
import com.tordabex.pickup.LabeledItemSpinnerAdapter;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.tracking.CarrierItem;
import com.tordabex.tracking.CarrierPickerDialog;
import com.tordabex.tracking.CarrierRepository;
import com.tordabex.tracking.CarrierSpinner;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.widgets.SpinnerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

@SuppressWarnings("deprecation")
public class TrackingFragment extends ObjectDetailFragment implements CarrierPickerDialog.CarrierSelectionListener, TrackingView {

	LayoutInflater inflater;
	TextView chooseCarrierText;
	CarrierSpinner carrierSpinner;
	WebView trackingWebView;
	LinearLayout loadingLayout;

	/**
	 * Filled only when showTrackingDialog takes the carrier-spinner branch; onCarrierSelected
	 * walks this list, so that dialog must have been opened in that mode first.
	 */
	ArrayList<CarrierItem> carriers;

	/**
	 * Set by onCarrierSelected and returned by getCarrierName.
	 */
	String carrierName;

	TrackListAdapter trackingAdapter;
	RecyclerView recyclerView;

	/**
	 * Stays null until bindItem finds an "order_tracking" array; the getDateAdded, getCarrierTitle
	 * and getTrackUrl readers index into it by list position.
	 */
	JSONArray trackingData = null;

	/**
	 * Zero means no remembered carrier. It is loaded in onActivityCreated, saved in
	 * onCarrierSelected and matched against carrier ids to preselect the spinner.
	 */
	int selectedCarrierId = 0;
	private ProgressDialog progressDialog;
	/**
	 * Source of every string in this class; it is null until onActivityCreated runs.
	 */
	Resources r;
	private Toolbar toolbar;
	OrderModel order;
	/**
	 * Holds the most recent dialog built by isCardExpanded, so onTrackingSaved can close it.
	 */
	private AlertDialog editDialog;

	/**
	 * Created in onCreateView, so anything that calls the presenter needs the view to exist.
	 */
	TrackingPresenter presenter;
	/**
	 * This adapter and the views below belong to the edit dialog and are reassigned each time
	 * isCardExpanded builds a new one.
	 */
	private LabeledItemSpinnerAdapter statusAdapter;
	private ProgressBar statusLoader;
	private ImageButton refreshButton;
	private CheckBox statusCheckBox;
	private Spinner statusSpinner;
	private CheckBox notifyCheckBox;
	private EditText trackingNumberInput;

	@SuppressLint("InflateParams")
	private void isCardExpanded(String scannedCode) {
		// A null scan result becomes an empty string, so the number field opens blank.
		scannedCode = (scannedCode  == null) ? "" : scannedCode;
		// The layout is inflated afresh for every dialog, so all the view fields assigned below
		// point at the new dialog's views.
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.edit_track_number_dialog, (ViewGroup) getActivity().findViewById(R.id.scanResultLayout));

		trackingNumberInput = (EditText) v.findViewById(R.id.scan_result_number);
		notifyCheckBox = (CheckBox) v.findViewById(R.id.barcode_change_notify);
		statusCheckBox = (CheckBox) v.findViewById(R.id.check_box_status);

		statusSpinner = (Spinner) v.findViewById(R.id.order_statuses_spinner);
		statusLoader = (ProgressBar) v.findViewById(R.id.order_statuses_loader);
		refreshButton = (ImageButton) v.findViewById(R.id.order_statuses_refresh_btn);
		// The spinner starts disabled because the status checkbox starts unchecked; the checkbox
		// listener enables it.
		statusSpinner.setEnabled(false);

		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// An empty adapter means statuses are not loaded yet, so a selection event asks
				// the presenter to sync them instead of recolouring.
				if (statusAdapter.getCount() != 0) {
					// The selected status is grayed out while the status change is switched off
					if (!statusCheckBox.isChecked()) {
						((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.button_disabled_layout));
					} else {
						// The item's value is passed to SettingsHelper.getColor, which falls back
						// to black; a null value is only logged and the text keeps its colour.
						String stringColor =  ((SpinnerItem) parent.getItemAtPosition(position)).getValue();
						if (stringColor != null) {
							((TextView) view).setTextColor(SettingsHelper.getColor(stringColor, Color.BLACK));
						} else {
							Timber.w("Spinner item data equals null!!! Problem with status position!!!");
						}
					}
				} else {
					presenter.syncStatuses();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// The presenter fills and selects the spinner through the showWidgets and onWidgetsLoaded
		// callbacks.
		presenter.loadWidgets();

		refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				presenter.syncStatuses();
			}
		});

		// Refresh stays disabled until the status checkbox is ticked, matching the disabled
		// spinner.
		ButtonUtils.setImageButtonEnabled(getContext(), false, refreshButton, R.drawable.ic_action_refresh_holo_light);

		statusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The selection listener is called again by hand because the spinner fires no new
				// selection when only the checkbox changes; this recolours the shown status at
				// once for the new checkbox state.
				AdapterView.OnItemSelectedListener selectedListener = statusSpinner.getOnItemSelectedListener();
				if (selectedListener != null) {
					selectedListener.onItemSelected(statusSpinner, statusSpinner.getSelectedView(),
							statusSpinner.getSelectedItemPosition(), statusSpinner.getSelectedItemId());
				}

				statusSpinner.setEnabled(isChecked);
				ButtonUtils.setImageButtonEnabled(getContext(), isChecked, refreshButton, R.drawable.ic_action_refresh_holo_light);


			}
		});

		trackingNumberInput.setText(scannedCode);

		editDialog = new AlertDialog.Builder(getActivity())
				.setTitle(r.getString(R.string.str_edit_tracking_number))
				.setView(v)
				.setCancelable(true)
				.setPositiveButton(r.getString(R.string.btn_apply), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no status selected, for example while the list is still empty,
						// pressing apply just closes the dialog without saving anything.
						if (statusSpinner.getSelectedItem() != null) {
							// The order must have been set through setOrder; the two checkbox
							// states are sent as the notify and change-status flags.
							presenter.saveTrackingNumber(
								order.getId_order(),
								trackingNumberInput.getText().toString(),
								((SpinnerItem) statusSpinner.getSelectedItem()).getValue(),
								notifyCheckBox.isChecked(),
								statusCheckBox.isChecked()
							);
						}
					}
				}).setNeutralButton(r.getString(R.string.btn_scan_barcode), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The scanner's result comes back through onActivityResult, which builds
						// this dialog again with the scanned code.
						openBarcodeScanner();
					}
				}).create();
		editDialog.show();
		editDialog.setCanceledOnTouchOutside(true);
		// The keyboard mode is set after show, so the dialog opens with the soft keyboard hidden.
		editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadTrackingPage(String url) {
		// The prompt and the page are hidden and the loader is shown until onPageFinished swaps
		// them back.
		chooseCarrierText.setVisibility(View.INVISIBLE);
		trackingWebView.setVisibility(View.INVISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);


		WebSettings webSettings = trackingWebView.getSettings();

		// These settings fit wide pages to the screen and allow pinch zoom without on-screen zoom
		// buttons; JavaScript and DOM storage are enabled for tracking pages that need them.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		trackingWebView.loadUrl(url);

		trackingWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// When the page finishes loading, the loader is hidden and the page is shown.
				loadingLayout.setVisibility(View.INVISIBLE);
				trackingWebView.setVisibility(View.VISIBLE);
			}

		});
	}

	/**
	 * Returns the entry's "date_add" value, or null when the key is missing or reading it throws a
	 * JSONException.
	 */
	private String getDateAdded(int position) {
		String dateAdd = null;
		try {
			JSONObject item = trackingData.getJSONObject(position);
			dateAdd = item.has("date_add") ? item.getString("date_add") : null;
		} catch (JSONException e) {
			Timber.e(e);
		}
		return dateAdd;
	}

	/**
	 * Prefers "carrier_name" and falls back to "title"; returns null when neither key exists or
	 * reading fails.
	 */
	private String getCarrierTitle(int position) {
		String carrierName = null;
		try {
			JSONObject item = trackingData.getJSONObject(position);
			if (item.has("carrier_name")) {
				carrierName =  item.getString("carrier_name");
			} else {
				carrierName = item.has("title") ? item.getString("title") : null;
			}
		} catch (JSONException e) {
			Timber.e(e);
		}
		return carrierName;
	}

	/**
	 * Returns the store-supplied "track_url", or null when it is absent or unreadable.
	 */
	private String getTrackUrl(int position) {
		String trackUrl = null;
		try {
			JSONObject item = trackingData.getJSONObject(position);
			trackUrl = item.has("track_url") ? item.getString("track_url") : null;
		} catch (JSONException e) {
			Timber.e(e);
		}
		return trackUrl;
	}

	private String getTrackingNumber(int position) {
		// Reads from the adapter's item rather than from trackingData. "tracking_number" is
		// checked second, so when an entry has both keys its value replaces the "track_number"
		// value.
		JSONObject trackingInfo = trackingAdapter.getItem(position);
		String track_number = null;

		if (trackingInfo.has("track_number")) {
			try {
				track_number = trackingInfo.getString("track_number");
			} catch (JSONException e) {
				Timber.e(e);
			}
		}

		if (trackingInfo.has("tracking_number")) {
			try {
				track_number = trackingInfo.getString("tracking_number");
			} catch (JSONException e) {
				Timber.e(e);
			}
		}

		return track_number;
	}

	private void showTrackingDialog(final int position) {
		ModuleUpdateChecker checker = ModuleUpdateChecker.getInstance();
		// When module 5003 is reported as unsupported, the upgrade dialog is shown instead and no
		// tracking dialog opens.
		if (!checker.isModuleSupported(5003)) {
			checker.showUpgradeDialog(activity, context, 5003);
			return;
		}
		// The inflater is fetched once and then reused for later dialogs.
		if (inflater == null) {
			inflater = activity.getLayoutInflater();
		}

		// Inflated with no parent because the AlertDialog supplies the container.
		View dialogView = inflater.inflate(R.layout.dialog_tracking, null);
		dialogView.setFocusable(true);

		carrierSpinner = (CarrierSpinner) dialogView.findViewById(R.id.dialog_tracking_spCarriers);
		loadingLayout = (LinearLayout) dialogView.findViewById(R.id.dialog_tracking_llLoading);
		chooseCarrierText = (TextView) dialogView.findViewById(R.id.dialog_tracking_tvChooseCarrier);
		trackingWebView = (WebView) dialogView.findViewById(R.id.dialog_tracking_wvTracking);

		final EditText editText = (EditText) dialogView.findViewById(R.id.hidden_edit);
		editText.setFocusable(true);
		editText.requestFocus();


		// All four values come from the same list position, and the branch below depends on which
		// of them are present.
		final String trackUrl = getTrackUrl(position);
		final String trackingNumber = getTrackingNumber(position);
		final String dateAdd = getDateAdded(position);
		final String carrierTitle = getCarrierTitle(position);

		// The store's own tracking URL is opened directly; otherwise the user picks a carrier
		if (trackUrl != null && trackingNumber != null && trackUrl.length() > 0 && trackingNumber.length() > 0) {
			// When the store gives both a URL and a number, the carrier picker is hidden and the
			// store's page loads straight away.
			carrierSpinner.setVisibility(View.GONE);
			loadTrackingPage(trackUrl);
		} else if (trackingNumber != null && trackingNumber.length() > 0) {
			// The carrier list is rebuilt on every opening; this assignment is what
			// onCarrierSelected later relies on.
			carriers = CarrierRepository.getCarriers(r);

			carrierSpinner.setFragment(this);
			carrierSpinner.setTrackingCode(trackingNumber);
			carrierSpinner.setCarrier(carrierTitle);
			carrierSpinner.setFragmentManager(getFragmentManager());
			carrierSpinner.setAdapter(new CarrierAdapter(context, android.R.layout.simple_spinner_dropdown_item, carriers));
			carrierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					trackingWebView.setVisibility(View.INVISIBLE);
					chooseCarrierText.setVisibility(View.VISIBLE);
					CarrierItem ci = (CarrierItem) parent.getItemAtPosition(position);

					// A carrier with id 0 loads no page, so the choose-carrier prompt stays
					// visible.
					if (ci.getId() != 0) {
						// The tracking URL is built from the carrier id, the tracking number and
						// the entry's date added.
						String url = CarrierRepository.buildTrackingUrl(ci.getId(), trackingNumber, dateAdd);
						loadTrackingPage(url);
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {}
			});

			// The remembered carrier is preselected by matching its id; if no id matches, the
			// spinner keeps its first item.
			int size = carriers.size();
			for(int i = 0; i < size; i++) {
				if (carriers.get(i).getId() == selectedCarrierId) {
					carrierSpinner.setSelection(i);
					break;
				}
			}
		} else {
			// With no tracking number at all, only a toast is shown and no dialog opens.
			showToast(r.getString(R.string.track_url_emtpy));
			return;
		}

		View customTitleView = inflater.inflate(R.layout.dialog_tracking_title, null);

		((TextView) customTitleView.findViewById(R.id.tvTitle)).setText(R.string.str_track_order);
		TextView tvSubtitleName = (TextView) customTitleView.findViewById(R.id.tvSubtitleName);
		TextView tvSubtitleValue = (TextView) customTitleView.findViewById(R.id.tvSubtitleValue);

		// This repeats the first branch's test; trackingNumber cannot be null here because the
		// no-number case has already returned.
		if (trackUrl != null && trackUrl.length() > 0 && trackingNumber.length() > 0) {
			tvSubtitleName.setText(r.getString(R.string.track_url_from_store) + ":");
			tvSubtitleValue.setText(trackUrl);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
			);

			layoutParams.addRule(RelativeLayout.BELOW, R.id.tvSubtitleName);
			// Converts 9 dp to pixels with rounding: at density 2.0 this gives 9 * 2 + 0.5 = 18.5,
			// which truncates to 18 px of right margin.
			int margin = (int) (9 * r.getDisplayMetrics().density + 0.5f);
			layoutParams.setMargins(0, 0, margin, 0);
			tvSubtitleValue.setLayoutParams(layoutParams);

			RelativeLayout rlTitleContainer = (RelativeLayout) customTitleView.findViewById(R.id.rlTitleContainer);
			// Tapping the title shows the full store URL as a toast, since it may not fit in the
			// subtitle.
			rlTitleContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showToast(trackUrl);
				}
			});
		} else {
			tvSubtitleName.setText(r.getString(R.string.str_tracking_number) + ": ");
			tvSubtitleValue.setText(trackingNumber);
			tvSubtitleValue.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the number copies it to the clipboard under the label "Tracking
					// code".
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Tracking code", trackingNumber);
					clipboard.setPrimaryClip(clip);
					showToast(r.getString(R.string.copied_to_clipboard));
				}
			});
		}

		AlertDialog dlg = new AlertDialog.Builder(activity)
				.setView(dialogView)
				.setCustomTitle(customTitleView)
				.create();

		// An exception while showing the dialog is logged and not rethrown, so the window sizing
		// below still runs.
		try {
			dlg.show();
		} catch (Exception e) {
			Timber.e(e);
		}

		// The current window attributes are copied first so that only the width and height change;
		// the dialog then spans the screen width.
		WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
		Window win = dlg.getWindow();
		lWindowParams.copyFrom(win.getAttributes());
		lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lWindowParams);
	}

	private void openBarcodeScanner() {
		final Intent intent = new Intent();
		intent.setClass(getActivity(), ScannerActivity.class);

		// In two-pane mode the activity starts the scanner and the dashboard tag is set. Otherwise the
		// parent fragment starts it. Request code 32123 must match the one checked in
		// onActivityResult.
		if (MainApp.getInstance().isTwoPane()) {
			ParentActivity.dashboardFragmentTag = "OrderDetailsFragment";
			getActivity().startActivityForResult(intent, 32123);
		} else {
			getParentFragment().startActivityForResult(intent, 32123);
		}
	}

	@Override
	public void onWidgetsLoaded() {
		// indexOfValue returns -1 when the order's status code is not in the loaded list, and in
		// that case the statuses are synced again rather than selected.
		int statusPosition = statusAdapter.indexOfValue(order.getStatus_code());
		if (statusPosition == -1) {
			presenter.syncStatuses();
		} else {
			statusSpinner.setSelection(statusPosition);
		}
	}

	@Override
	public void onStatusesSaved() {
		// The refresh button reappears once statuses are saved; showStatusesLoading hides it while
		// they load.
		refreshButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideLoading() {
		// hideLoading and showLoading only toggle the edit dialog's status loader.
		statusLoader.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showStatusesLoading() {
		refreshButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onTrackingSaved() {
		// The edit dialog must have been built by isCardExpanded before the presenter reports a
		// save.
		editDialog.dismiss();
		// The order is loaded again through the details' refresh item, so the list shows the number.
		toolbar.getMenu().performIdentifierAction(R.id.refresh_list, 0);
	}

	/**
	 * A plain ArrayAdapter, so each carrier's spinner label is its toString() text.
	 */
	private class CarrierAdapter extends ArrayAdapter<CarrierItem> {
		public CarrierAdapter(Context context, int textViewResourceId, ArrayList<CarrierItem> objects) {
			super(context, textViewResourceId, objects);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every later use of r depends on this line having run.
		r = context.getResources();
		// Defaults to 0, meaning no carrier is preselected.
		selectedCarrierId = new PreferenceController(context).getIntWithDefault("selected_carrier_id", 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; a canceled scan leaves everything unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 32123:
					// A missing "barcode" extra yields null, which isCardExpanded turns into an
					// empty field.
					String tracking = data.getStringExtra("barcode");
					isCardExpanded(tracking);
					break;
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Gives the parent details fragment a reference to this page through its trackingPage
		// field.
		if (getParentFragment() instanceof OrderDetailsFragment) {
			((OrderDetailsFragment) getParentFragment()).trackingPage = this;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Items go into the toolbar's menu rather than the passed menu, so setToolbar must be
		// called first. The refresh item is hidden but still triggered from code in
		// onTrackingSaved.
		Menu actionMenu = toolbar.getMenu();
		inflater.inflate(R.menu.details_menu, actionMenu);
		actionMenu.findItem(R.id.refresh_list).setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// view and headerView are fields of the base class; headerView is the empty view that
		// setHeaderVisible toggles.
		view = inflater.inflate(R.layout.items_tab_fragment, container, false);
		headerView = (TextView) view.findViewById(R.id.empty_view);
		presenter = new TrackingPresenterImpl(this);
		return view;
	}

	@Override
	public void showLoading() {
		statusLoader.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideSaving() {
		// Does nothing when the progress dialog was never created or is not showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void showSaving() {
		// A single progress dialog is created on first use and reused for later saves.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}

		progressDialog.setMessage(r.getString(R.string.wg_loading));
		progressDialog.show();
	}

	public void clearTrackingList() {
		// Drops both the data and the adapter, so the list appears empty until bindItem runs
		// again.
		trackingData = null;
		if (recyclerView != null) {
			recyclerView.setAdapter(null);
		}
	}

	public String getCarrierName() {
		return carrierName;
	}

	@Override
	protected void bindItem(Object item) {
		// The item is the order JSON; when it has no "order_info" object, only the empty header is
		// shown.
		JSONObject order = (JSONObject) item;
		JSONObject orderInfo = null;

		try {
			orderInfo = order.getJSONObject("order_info");
		} catch (JSONException e) {
			Timber.e(e);
		}

		if (orderInfo == null) {
			setHeaderVisible(true);
		} else {
			setHeaderVisible(false);

			try {
				// A missing or unreadable "order_tracking" array leaves trackingData null, which
				// also leads to the empty header.
				if (order.has("order_tracking")) {
					trackingData = order.getJSONArray("order_tracking");
				} else {
					trackingData = null;
				}
			} catch (JSONException e) {
				Timber.e(e);
				trackingData = null;
			}

			recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setHasFixedSize(true);

			// An adapter is attached only for a non-empty array; an empty array shows the header
			// instead.
			if (trackingData != null && (trackingData == null || trackingData.length() > 0)) {
				setHeaderVisible(false);

				// The adapter receives this fragment as well as the tracking data.
				trackingAdapter = new TrackListAdapter(context, trackingData, this);
				recyclerView.setAdapter(trackingAdapter);
			} else {
				setHeaderVisible(true);
			}
		}
	}

	public void setToolbar(Toolbar toolbar) {
		this.toolbar = toolbar;
	}

	public void setOrder(OrderModel order) {
		this.order = order;
	}

	@Override
	public void onCarrierSelected(int carrierId, String carrierName) {
		// The choice is saved to preferences so that the next tracking dialog preselects it.
		selectedCarrierId = carrierId;

		new PreferenceController(context).putInt("selected_carrier_id", selectedCarrierId);

		this.carrierName = carrierName;
		// The spinner is moved to the matching carrier; this needs carriers and carrierSpinner
		// from a tracking dialog opened in carrier mode.
		int size = carriers.size();
		for (int i = 0; i < size; i++) {
			if (carriers.get(i).getId() == carrierId) {
				carrierSpinner.setSelection(i);
				break;
			}
		}
	}

	public void showTrackingPopup(View v, final int position) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			public void onDismiss(PopupMenu menu) {}
		});

		popup.inflate(R.menu.track_item_popup_menu);
		// The delete entry is hidden, so the menu offers only edit and track.
		popup.getMenu().findItem(R.id.del_track_number).setVisible(false);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.del_track_number) {

					final String texTrackingNumber = getTrackingNumber(position);
					// An entry without a number gets a toast instead of a confirmation dialog.
					if (texTrackingNumber == null) {
						showToast(r.getString(R.string.msg_no_tracking_data));
						return true;
					}

					AlertDialog.Builder response_dialog = new AlertDialog.Builder(context);
					response_dialog.setTitle(r.getString(R.string.str_confirmation));
					response_dialog.setMessage(r.getString(R.string.del_track_confirmation));
					response_dialog.setPositiveButton(r.getString(R.string.positive_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The delete request names the order, the number and the "del_track"
							// action, and is sent through the parent, which must be an
							// OrderDetailsFragment.
							RequestParams rp = new RequestParams();
							rp.put("call_function", "set_order_action");
							rp.put("order_id", order.getId_order());
							rp.put("tracking_number", texTrackingNumber);
							rp.put("action", "del_track");

							((OrderDetailsFragment) getParentFragment()).sendRequest(rp);
						}
					});

					response_dialog.setCancelable(true);
					response_dialog.show();
				} else if (item.getItemId() == R.id.edit_track_number) {
					String texTrackingNumber = getTrackingNumber(position);

					if (texTrackingNumber == null) {
						showToast(r.getString(R.string.msg_no_tracking_data));
						return true;
					}

					// The edit dialog opens prefilled with the entry's current number.
					isCardExpanded(texTrackingNumber);
				} else if (item.getItemId() == R.id.track_this_number) {
					showTrackingDialog(position);
				}

				return true;
			}
		});
		popup.show();
	}

	@Override
	public void showWidgets(SpinnerItem[] statuses) {
		// A new adapter replaces any earlier one each time the presenter delivers statuses.
		statusAdapter = new LabeledItemSpinnerAdapter(getContext(), statuses);
		statusSpinner.setAdapter(statusAdapter);
	}
}
