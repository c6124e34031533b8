/*
 * Runs the form that adds or edits one store connection, chosen by the intent action
 * "add_connection" or "edit_connection" together with the "currentConnect" extra. onCreate binds
 * the widgets and restores the push-notification checkboxes from preferences; for an edit it then
 * fills the form from the stored row through loadConnection. The URL is converted in two
 * directions: fillFormFromUrl strips the scheme and connector path for display, while buildFullUrl
 * rebuilds the endpoint that buildSignedUrl and buildConnectTestUrl extend with a hash and a call
 * function. JSON arrays of store groups, shops and currencies are turned into spinner items or
 * written to per-connection tables and read back. saveConnection stores the row and the
 * per-connection preference keys, registers for push and closes the screen; connectionId, action
 * and rawPassword are state shared by all of these steps.
 */
package com.PelvaVel.MobileAssistant.connection_config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.MainApp;
import com.tordabex.ParentActivity;
import com.PelvaVel.MobileAssistant.PreferenceController;
import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.ApiConnection;
import com.PelvaVel.MobileAssistant.AppInitializer;
import com.PelvaVel.MobileAssistant.database.ConnectionDatabase;
import com.PelvaVel.MobileAssistant.database.CurrencyDatabase;
import com.PelvaVel.MobileAssistant.database.ShopDatabase;
import com.PelvaVel.MobileAssistant.database.StoreGroupDatabase;
import com.PelvaVel.MobileAssistant.messages.MessageHelper;
import com.PelvaVel.MobileAssistant.gcm.GcmRegistrar;
import com.PelvaVel.MobileAssistant.widgets.WidgetConnectionItem;
import com.PelvaVel.MobileAssistant.widgets.WidgetSpinnerAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionConfigActivity extends Activity {

    /**
     * Positions in the connection-type spinner; buildFullUrl compares them against the selected
     * item id and fillFormFromUrl uses them as selection positions.
     */
    final int TYPE_SHOP = 0;
    final int TYPE_BRIDGE = 1;

    /**
     * Static reference to the live screen, set in onCreate; onDestroy clears it only if it still
     * points at the instance being destroyed, so an older instance cannot wipe out a newer one.
     */
    public static Activity currentInstance;
    Context context;
    /**
     * Intent action, compared against string literals throughout; onCreate calls equals on it
     * directly, so the launching intent must carry an action.
     */
    String action;
    /**
     * Space-free URL text captured at the end of onCreate, after an edit has already filled the
     * field, so it holds the stored URL in its shortened display form.
     */
    String initialUrl;

    EditText storeTitleInput;
    Spinner connTypeSpinner;
    EditText storeUrlInput;
    EditText usernameInput;
    EditText passwordInput;
    CheckBox getTitleCheck;
    CheckBox askPasswordCheck;
    CheckBox showStoreNameCheck;
    Spinner storeGroupSpinner;
    Spinner currencySpinner;
    ConnectionDatabase connectionDao;

    /**
     * Stays 0 when the intent has no extras, becomes -1 when extras exist without
     * "currentConnect", and is replaced by the new row id after an insert in saveConnection.
     */
    int connectionId = 0;
    /**
     * Password text taken from a scanned QR code; resolvePassword sends text that equals this
     * value as it is, without hashing it.
     */
    String rawPassword = null;

    CheckBox secureConnectionCheck;
    CheckBox newOrderNotifCheck;
    CheckBox newCustomerNotifCheck;
    CheckBox orderStatusNotifCheck;

    ConnectionScreenHelper screenHelper;

    /**
     * Reduces a script URL to its folder. Example: "shop.com/mobile-bridge.php" loses the bridge
     * name and becomes "shop.com/"; "shop.com/x/index.php" still contains ".php", so it is cut at
     * the last slash to give "shop.com/x".
     */
    private String toBaseUrl(String storeUrl) {
        if (storeUrl.contains("mobile-bridge.php")) {
            storeUrl = storeUrl.replace("mobile-bridge.php", "");
        }
        if (storeUrl.contains(".php")) {
            int lastSlashPosition = storeUrl.lastIndexOf("/");
            if (lastSlashPosition != -1) {
                storeUrl = storeUrl.substring(0, lastSlashPosition);
            }
        }
        return storeUrl;
    }

    private String fillFormFromUrl(String storeUrl, boolean fillForm) {
        // Uses contains rather than a prefix test, so a scheme anywhere in the string is detected
        // and removed.
        if (storeUrl.contains("https://")) {
            if (fillForm) {
                secureConnectionCheck.setChecked(true);
            }
            storeUrl = storeUrl.replace("https://", "");
        } else {
            if (fillForm) {
                secureConnectionCheck.setChecked(false);
            }
            storeUrl = storeUrl.replace("http://", "");
        }

        // Text that holds the connector path counts as a shop connection; the path is removed so
        // that buildFullUrl can append it again later.
        if (storeUrl.contains(MainApp.connectorPath)) {
            if (fillForm) {
                newOrderNotifCheck.setEnabled(true);
                orderStatusNotifCheck.setEnabled(true);
                newCustomerNotifCheck.setEnabled(true);
                connTypeSpinner.setSelection(TYPE_SHOP);
            }
            storeUrl = storeUrl.replace(MainApp.connectorPath, "");
        } else {
            if (fillForm) {
                newOrderNotifCheck.setEnabled(false);
                orderStatusNotifCheck.setEnabled(false);
                newCustomerNotifCheck.setEnabled(false);
                connTypeSpinner.setSelection(TYPE_BRIDGE);
            }
        }

        // The length check prevents charAt(-1) on an empty string; only one trailing slash is
        // removed.
        if(storeUrl.length() > 0 && storeUrl.charAt(storeUrl.length()-1)=='/') {
            storeUrl = storeUrl.substring(0, storeUrl.length()-1);
        }

        return trimSpaces(storeUrl);
    }

    /**
     * Resets the spinner to the shop type before starting the background detector, which receives
     * the connector path to probe.
     */
    final void startDetectType() {
        connTypeSpinner.setSelection(TYPE_SHOP);
        DetectConnectionTypeTask detector =
                new DetectConnectionTypeTask(this, MainApp.connectorPath);
        detector.execute();
    }

    /**
     * Builds the store-group spinner from JSON: slot 0 is "all shops", and each group is followed
     * by its shops. Example: a group with 3 shops plus a group with no "shops" key gives 1 + 2 + 3
     * = 6 slots. An empty response leaves the spinner unchanged, and the current position is kept
     * on the new adapter.
     */
    private void populateStoreGroups(JSONArray response) {
        int numberShop = 0;

        if (response.length() > 0) {
            // A one-slot list holding only "all shops" is prepared first, so it is what gets shown
            // if counting the groups throws.
            WidgetConnectionItem[] storeGroupsList = createShopListWithAll(1);
            try {
                numberShop = countGroupsAndShops(response);
                storeGroupsList = createShopListWithAll(numberShop + 1);
                int index = 1;
                for (int i = 0; i < response.length(); i++) {
                    JSONObject groupItem = response.getJSONObject(i);
                    String groupId = groupItem.get("group_id").toString();
                    storeGroupsList[index++] = new WidgetConnectionItem(groupItem.get("name").toString(), groupId, false);

                    if (groupItem.has("shops")) {
                        if (groupItem.getJSONArray("shops").length() > 0) {
                            JSONArray shopList = groupItem.getJSONArray("shops");
                            for (int j = 0; j < shopList.length(); j++) {
                                JSONObject shop = shopList.getJSONObject(j);
                                String shopId = shop.getString("id_shop");
                                storeGroupsList[index++] = new WidgetConnectionItem(shop.getString("name"), shopId, true);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reapplies the current position; if the new list is shorter, that position may no
            // longer point at the same entry.
            setStoreGroupAdapter(storeGroupsList, storeGroupSpinner.getSelectedItemPosition());
        }

    }
    /**
     * Swaps in a new adapter built on the grouped row layout and restores the requested position,
     * since a fresh adapter would otherwise start at the first row.
     */
    private void setStoreGroupAdapter(WidgetConnectionItem[] data, int selected){
        WidgetSpinnerAdapter storeGroupsAdapter = new WidgetSpinnerAdapter(context, R.layout.spinnersub_view_w_group, data);
        storeGroupSpinner.setAdapter(storeGroupsAdapter);
        storeGroupSpinner.setSelection(selected);
    }

    /**
     * Only slot 0 is filled, with id "-1" and the same true flag that shop entries get; callers
     * must fill every remaining slot before the array reaches an adapter.
     */
    private WidgetConnectionItem[] createShopListWithAll(int sizeShop){
        WidgetConnectionItem[] result = new WidgetConnectionItem[sizeShop];
        Resources res = getResources();
        result[0] = new WidgetConnectionItem(res.getString(R.string.str_all_shops), "-1", true);
        return result;
    }

    /**
     * Returns the number of groups plus all their shops, which matches the slots that
     * populateStoreGroups fills after slot 0; a "shops" value that is not an array throws to the
     * caller.
     */
    private int countGroupsAndShops(JSONArray groupsAndShops) throws JSONException {
        int size = 0;
        if (groupsAndShops.length() > 0) {
            for (int i = 0; i < groupsAndShops.length(); i++) {
                size += 1;
                JSONObject groupItem = groupsAndShops.getJSONObject(i);
                if (groupItem.has("shops")) {
                    JSONArray shopList = groupItem.getJSONArray("shops");
                    size += shopList.length();
                }
            }
        }

        return size;
    }

    private String buildFullUrl(String storeUrl){
        if (secureConnectionCheck.isChecked() == true && !storeUrl.contains("https://")) {
            storeUrl = "https://" + storeUrl;
        } else if (!storeUrl.contains("http://") && !storeUrl.contains("https://")) {
            storeUrl = "http://" + storeUrl;
        }

        // A scheme has already been prepended, so the string is never empty here and the
        // last-character check always has a character to read.
        if(!storeUrl.contains(".php") && !(storeUrl.substring(storeUrl.length()-1, storeUrl.length()).equals("/")) ) {
            storeUrl = storeUrl + "/";
        }
        if (connTypeSpinner.getSelectedItemId() == TYPE_SHOP
                && !storeUrl.contains(MainApp.connectorPath)) {
            storeUrl = storeUrl + MainApp.connectorPath;
        } else if (connTypeSpinner.getSelectedItemId() == TYPE_BRIDGE
                && !storeUrl.contains("mobile-bridge.php")
                && !storeUrl.contains(".php")) {
            storeUrl = storeUrl + "mobile-bridge.php";
        }

        // Spaces are removed again because the caller's text may still contain them;
        // saveConnection trims before calling, but buildSignedUrl does not.
        storeUrl = trimSpaces(storeUrl);

        return storeUrl;
    }

    /**
     * Uses the platform's plain spinner layouts, unlike the custom grouped adapter used for store
     * groups.
     */
    private void setCurrencyAdapter(WidgetConnectionItem[] data, int selected){
        ArrayAdapter<WidgetConnectionItem> adapter = new ArrayAdapter<WidgetConnectionItem>(
                this,
                android.R.layout.simple_spinner_item,
                data
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencySpinner.setAdapter(adapter);
        currencySpinner.setSelection(selected);
    }

    /**
     * Rejects text that is empty or only a scheme once spaces are removed, and shows a message
     * from MessageHelper; the local variable hides the screenHelper field of the same name.
     */
    final boolean validateUrl() {
        boolean result = true;
        String storeUrl = storeUrlInput.getText().toString();
        storeUrl = trimSpaces(storeUrl);
        if (storeUrl.equals("") || storeUrl.equals("http://") || storeUrl.equals("https://")) {
            MessageHelper screenHelper = new MessageHelper(context);
            screenHelper.showMessage(1555551);
            result = false;
        }
        return result;
    }

    /**
     * Slot 0 carries the id "base_currency", which getSelectedCurrency saves and
     * populateCurrencySpinner maps back to position 0.
     */
    private WidgetConnectionItem[] createCurrencyListWithBase(int sizeCurrency){
        WidgetConnectionItem[] result = new WidgetConnectionItem[sizeCurrency];
        Resources res = getResources();
        result[0] = new WidgetConnectionItem(res.getString(R.string.str_base_currency), "base_currency");
        return result;
    }

    /**
     * Appends a hash of the API key followed by the password that resolvePassword produced, so a
     * password that is already hashed is not hashed again before signing.
     */
    final String buildSignedUrl() {
        String storeUrl = buildFullUrl(storeUrlInput.getText().toString());
        String apiKey = usernameInput.getText().toString();
        String password = resolvePassword();
        String hash = ApiConnection.hash(apiKey+password);
        // A connector-path URL is treated as already carrying a query string, so the hash is
        // joined with "&"; any other URL starts its query with "?".
        if (storeUrl.contains(MainApp.connectorPath)) {
            storeUrl += "&hash=";
        } else {
            storeUrl += "?hash=";
        }
        storeUrl += hash;
        return storeUrl;
    }

    /**
     * Removes every space, not only the ones at the ends. Example: " shop .com " becomes
     * "shop.com".
     */
    private String trimSpaces(String str) {
        return str.trim().replace("  ", "").replace(" ", "");
    }

    /**
     * Turns each group into a row with an empty website and replaces the stored shops of that
     * group with the ones received. Groups that fail to parse are skipped, and the group table for
     * this connection is then replaced as a whole before the spinner is reloaded from the
     * database.
     */
    private void saveStoreGroups(JSONArray data) {

        List<ContentValues> dataList = new ArrayList<ContentValues>();

        for (int i = 0; i < data.length(); i++) {
            try{
                JSONObject obj = data.getJSONObject(i);
                ContentValues row = new ContentValues();
                String groupId = obj.getString("group_id");
                row.put("conn_id", connectionId);
                row.put("group_id", groupId);
                row.put("name", obj.getString("name"));
                row.put("website", "");
                dataList.add(row);

                if (obj.has("shops")) {
                    List<ContentValues> shopList = new ArrayList<ContentValues>();
                    JSONArray shop = obj.getJSONArray("shops");
                    if(shop.length() > 0) {
                        for (int j = 0; j < shop.length(); j++) {
                            JSONObject iShop = shop.getJSONObject(j);
                            ContentValues rowShop = new ContentValues();
                            rowShop.put("conn_id", connectionId);
                            rowShop.put("group_id", groupId);
                            rowShop.put("id_shop", iShop.getString("id_shop"));
                            rowShop.put("name", iShop.getString("name"));
                            shopList.add(rowShop);
                        }
                    }
                    ShopDatabase shopDao = new ShopDatabase(context);
                    // The group id is parsed as an integer here, so a non-numeric group_id throws
                    // NumberFormatException, which the JSONException handler does not catch.
                    shopDao.deleteForGroup(connectionId, Integer.valueOf(groupId));
                    shopDao.insertAll(shopList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Old group rows are deleted only after the whole array has been processed, and only for
        // this connectionId.
        StoreGroupDatabase storeGroupsDao = new StoreGroupDatabase(context);
        storeGroupsDao.deleteForConnection(connectionId);
        storeGroupsDao.insertAll(dataList);

        populateStoreGroupSpinner();
    }

    /**
     * Always joins with "&", because buildSignedUrl has already opened the query. The check box
     * chooses between asking the server for the store title and running a plain configuration
     * test.
     */
    final String buildConnectTestUrl() {
        String storeUrl = buildSignedUrl();
        storeUrl += "&call_function=";
        storeUrl += (getTitleCheck.isChecked()) ? "get_store_title":"test_config";
        return storeUrl;
    }

    /**
     * Drops duplicate codes first; the currency array is sized as the unique count plus the base
     * entry in slot 0. An empty response leaves the spinner unchanged.
     */
    final void populateCurrencies(JSONArray response) {
        if (response.length() > 0) {
            JSONArray currencies = dedupeCurrencies(response);
            WidgetConnectionItem[] currencyList = createCurrencyListWithBase(currencies.length() + 1);
            for (int i = 0; i < currencies.length(); i++) {
                try {
                    JSONObject item = currencies.getJSONObject(i);
                    currencyList[i+1] = new WidgetConnectionItem(item.get("name").toString(), item.get("code").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            int selected = currencySpinner.getSelectedItemPosition();
            setCurrencyAdapter(currencyList, selected);

        }
    }

    /**
     * Decides whether the password in the field still needs hashing. Text equal to rawPassword
     * (from a QR scan) is used as it is. When adding, the text is always hashed. When editing, it
     * is hashed unless it equals the stored userpass, which loadConnection put into the field, or
     * is empty. Example: an edited connection whose password field was left untouched sends the
     * stored value unchanged.
     */
    final String resolvePassword() {
        String password = passwordInput.getText().toString();
        if (rawPassword == null || !rawPassword.equals(password)) {
            if (action.equals("edit_connection")) {
                HashMap<String, String> connection = new ConnectionDatabase(context).getConnection(connectionId);
                if (password.equals(connection.get("userpass")) == false && password.equals("") == false){
                    password = ApiConnection.hash(password);
                }
            } else {
                password = ApiConnection.hash(password);
            }

        }
        return password;
    }

    /**
     * Stores the unique currencies for this connection, replacing earlier rows, then rebuilds the
     * spinner from the table; an item missing code or name is skipped.
     */
    final void saveCurrencies(JSONArray data) {
        List<ContentValues> dataList = new ArrayList<ContentValues>();

        JSONArray currencies = dedupeCurrencies(data);

        for (int i = 0; i < currencies.length(); i++) {
            try {
                JSONObject item = currencies.getJSONObject(i);
                ContentValues row = new ContentValues();
                row.put("conn_id", connectionId);
                row.put("code", item.getString("code"));
                row.put("name", item.getString("name"));
                dataList.add(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CurrencyDatabase currencyDao = new CurrencyDatabase(context);
        currencyDao.deleteForConnection(connectionId);
        currencyDao.insertAll(dataList);

        populateCurrencySpinner();
    }

    /**
     * Keeps the first item for each code and drops later ones. Example: [USD, EUR, USD] gives
     * [USD, EUR]. Items without a code throw inside the loop and are skipped.
     */
    private JSONArray dedupeCurrencies(JSONArray data){

        JSONArray arr = new JSONArray();
        HashMap<String, String> hashCurrency = new HashMap<String, String>();
        int j=0;

        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = data.getJSONObject(i);
                if (hashCurrency.containsKey(item.getString("code")) == false) {
                    hashCurrency.put(item.getString("code"), item.getString("name"));
                    arr.put(j++, item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arr;
    }

    /**
     * Collects the form into one row, inserts it when adding or updates it when editing, and
     * writes the per-connection preference keys under the resulting connectionId. Each
     * notification flag is stored as "true", "false" or "disabled", where "disabled" means the box
     * is ticked but its widget is disabled. Push registration and the changed mark then run, and
     * the screen closes.
     */
    final void saveConnection() {
        ContentValues row = new ContentValues();
        PreferenceController pref = new PreferenceController(context);

        int getTitle = getTitleCheck.isChecked() ? 1 : 0;
        int askPassword = askPasswordCheck.isChecked() ? 1 : 0;
        int showName = showStoreNameCheck.isChecked() ? 1 : 0;

        // Spaces are removed before buildFullUrl, whose last-character and suffix checks depend on
        // the exact text.
        String url = buildFullUrl(trimSpaces(storeUrlInput.getText().toString()));

        row.put("store_title", storeTitleInput.getText().toString());
        row.put("store_url", url);
        row.put("username", usernameInput.getText().toString());
        // Uses the same hash decision as buildSignedUrl, so the saved password matches the one the
        // test request was signed with.
        row.put("userpass", resolvePassword());
        row.put("get_title", getTitle);
        row.put("ask_pass", askPassword);
        row.put("store_group_id", getSelectedGroupId());
        row.put("currency", getSelectedCurrency());

        if (action.equals("add_connection")) {

            //insert new record into database
            row.put("order_statuses", "");
            // The returned id becomes connectionId, so every preference key written below uses the
            // new row's id.
            connectionId = connectionDao.insert(row);

            //make added config as selected for user
            ParentActivity.selectedConnection = connectionId;

            //update connection id for further notification order statuses settings
            String strSetOrderStatuses = pref.getString("-1"+"_push_notif_order_statuses");
            strSetOrderStatuses = strSetOrderStatuses.trim();
            pref.putString(connectionId+"_push_notif_order_statuses", strSetOrderStatuses);

        } else if (action.equals("edit_connection")) {
            connectionDao.update(row, connectionId);
        }
        // Runs for both actions after the row has been written, so an edit keeps its existing id
        // in these keys.
        pref.putInt(connectionId + "_show_store_name", showName);
        pref.putString("current_connection", String.valueOf(connectionId));

        String receivePushNotifNewOrder = "";
        if(newOrderNotifCheck.isChecked() == true){
            if(newOrderNotifCheck.isEnabled() == false) {
                receivePushNotifNewOrder = "disabled";
            }  else {
                receivePushNotifNewOrder = "true";
            }
        } else {
            receivePushNotifNewOrder = "false";
        }
        pref.putString(connectionId + "_receivePushNotifNewOrder", receivePushNotifNewOrder);

        String pushNotifChangingOrder = "";
        if(orderStatusNotifCheck.isChecked() == true){
            if(orderStatusNotifCheck.isEnabled() == false) {
                pushNotifChangingOrder = "disabled";
            }  else {
                pushNotifChangingOrder = "true";
            }
        } else {
            pushNotifChangingOrder = "false";
        }
        pref.putString(connectionId + "_push_notif_change_order_status", pushNotifChangingOrder);

        String receivePushNotifNewCustomer = "";
        if(newCustomerNotifCheck.isChecked() == true){
            if(newCustomerNotifCheck.isEnabled() == false) {
                receivePushNotifNewCustomer = "disabled";
            }  else {
                receivePushNotifNewCustomer = "true";
            }
        } else {
            receivePushNotifNewCustomer = "false";
        }

        pref.putString(connectionId + "_receivePushNotifNewCustomer", receivePushNotifNewCustomer);

        // Registration uses the connectionId that was just saved, which for a new connection is
        // the id returned by the insert.
        GcmRegistrar gcmRegistrar = new GcmRegistrar(context);
        gcmRegistrar.register(connectionId, true);

        AppInitializer initializer = new AppInitializer(context);
        initializer.markChanged(true);

        this.finish();
    }

    /**
     * Request code 0 is the one that onActivityResult checks; when no app handles the scan intent,
     * the failure is only logged.
     */
    private void startQrScan() {
        Intent qrIntent = new Intent("com.google.zxing.client.android.SCAN");
        qrIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(qrIntent, 0);
        } catch (ActivityNotFoundException e) {
            Log.e("App", "No QR scanner available", e);
        }
    }

    /**
     * Fills the form from the stored row; when no row exists for connectionId, the form is left
     * untouched. Store groups and currencies are fetched from the server only if the last check is
     * not recent and the connection is reachable; otherwise both spinners are rebuilt from the
     * local tables.
     */
    private void loadConnection() {
        String connectionPassword;

        HashMap<String, String> Row = new ConnectionDatabase(context).getConnection(connectionId);
        if(Row != null) {
            // fillFormFromUrl also sets the secure box, the connection type and whether the
            // notification boxes are enabled, overriding those settings made earlier in onCreate.
            String fixedUrl = fillFormFromUrl(Row.get("store_url"), true);

            // Escaped apostrophes are restored and HTML entities are decoded before the title is
            // shown.
            storeTitleInput.setText(Html.fromHtml(Row.get("store_title").replace("\\'", "'")).toString());
            storeUrlInput.setText(fixedUrl);
            usernameInput.setText(Row.get("username"));

            connectionPassword = Row.get("userpass");
            // Puts the stored password into the field; resolvePassword relies on this to recognize
            // an untouched password.
            passwordInput.setText(connectionPassword);

            if(Row.get("ask_pass") != null && Row.get("ask_pass").equals("1")) {
                askPasswordCheck.setChecked(true);
            } else {
                askPasswordCheck.setChecked(false);
            }

            // The box is only ever unchecked here, so any value other than "0" leaves it in its
            // layout default.
            if (Row.get("get_title").equals("0")) {
                getTitleCheck.setChecked(false);
            }

            PreferenceController preferenceController = new PreferenceController(context);
            int showStoreName = preferenceController.getInt(connectionId + "_show_store_name");

            if(showStoreName == 1) {
                showStoreNameCheck.setChecked(true);
            } else {
                showStoreNameCheck.setChecked(false);
            }

            AppInitializer appInitializer = new AppInitializer(context);
            ApiConnection apiConnectionCheck = new ApiConnection(3, context);
            if (appInitializer.wasRecentlyChecked("last_store_groups_check_" + connectionId) || !apiConnectionCheck.isReachable()) {
                populateStoreGroupSpinner();
                populateCurrencySpinner();
            } else {
                FetchStoreGroupsTask fetchStoreGroupsTask = new FetchStoreGroupsTask(this, 2);
                fetchStoreGroupsTask.execute();
            }

        }

    }

    /**
     * Shows only "all shops" at position 0, so getSelectedGroupId has an adapter to read before
     * any groups are loaded.
     */
    final void showEmptyStoreGroups(){
        int numberShop = 1;

        WidgetConnectionItem[] storeGroupsList = createShopListWithAll(numberShop);

        int selected  = 0;
        setStoreGroupAdapter(storeGroupsList, selected);
    }

    /**
     * Rebuilds the store-group spinner from the local tables: "all shops", then each group
     * followed by its shops. The array is sized from the group count plus the number of shops
     * returned for group 0. Only shop ids are compared with the saved store_group_id. Example:
     * saved id "5" matching a shop at slot 3 selects 3, while no match, or a missing id (0),
     * selects "all shops".
     */
    private void populateStoreGroupSpinner() {
        StoreGroupDatabase storeGroupsDao = new StoreGroupDatabase(context);
        ShopDatabase shopDao = new ShopDatabase(context);
        List<ContentValues> storeGroupsList = storeGroupsDao.getGroups(connectionId);
        List<ContentValues> shopList = shopDao.getShops(connectionId, 0);

        WidgetConnectionItem[] storegroups = createShopListWithAll(1);

        int selected  = 0;

        HashMap<String, String> activeConnection = new ConnectionDatabase(context).getConnection(connectionId);
        String activeGroup;
        int activeGroupId = 0;

        if (activeConnection != null) {
            activeGroup = activeConnection.get("store_group_id");
            if (activeGroup != null && !activeGroup.equals("")) {
                activeGroupId = Integer.valueOf(activeGroup);
            }
        }

        if (storeGroupsList != null && storeGroupsList.size() > 0) {

            int numberGroups = storeGroupsList.size();
            int numberShop = 0;
            numberShop = shopList.size();

            storegroups = createShopListWithAll(numberGroups+1+numberShop);
            selected  = 0;

            int index = 1;
            for (int i = 0; i < storeGroupsList.size(); i++) {
                ContentValues group = storeGroupsList.get(i);
                String groupId = group.get("group_id").toString();
                storegroups[index++] = new WidgetConnectionItem(group.get("name").toString(), groupId, false);

                List<ContentValues> shops = shopDao.getShops(connectionId, Integer.valueOf(groupId));
                if (shops != null && shops.size() > 0) {
                    for (int j = 0; j < shops.size(); j++) {
                        ContentValues shop = shops.get(j);
                        String shopId = shop.get("id_shop").toString();
                        storegroups[index++] = new WidgetConnectionItem(shop.get("name").toString(), shopId, true);

                        if (activeGroupId == Integer.valueOf(shopId)) {
                            // index has already moved past the shop just added, so the shop's own
                            // slot is index - 1.
                            selected = index - 1;
                        }
                    }
                }
            }

        }
        setStoreGroupAdapter(storegroups, selected);
    }

    /**
     * A position of -1 (no selection) falls back to slot 0; without an adapter the result is an
     * empty string.
     */
    final String getSelectedGroupId() {
        String selectedGroupId = "";
        ArrayAdapter<WidgetConnectionItem> adapter = (ArrayAdapter<WidgetConnectionItem>) storeGroupSpinner.getAdapter();
        if (adapter != null){
            int position = storeGroupSpinner.getSelectedItemPosition();

            if (position <= -1) position = 0;


            WidgetConnectionItem currency = adapter.getItem(position);

            if (currency != null){
                selectedGroupId = currency.getId();
            }
        }
        return selectedGroupId;
    }

    /**
     * Unlike the store-group getter, this one reads the adapter without a null check, so a
     * currency adapter must have been set, for example by showEmptyCurrencies or
     * populateCurrencySpinner.
     */
    private String getSelectedCurrency() {

        ArrayAdapter<WidgetConnectionItem> adapter = (ArrayAdapter<WidgetConnectionItem>) currencySpinner.getAdapter();
        int position = currencySpinner.getSelectedItemPosition();

        if (position <= -1) position = 0;

        WidgetConnectionItem currency = adapter.getItem(position);
        return currency.getId();
    }

    /**
     * Gives the spinner a single base-currency entry so that getSelectedCurrency has something to
     * return for a new connection.
     */
    final void showEmptyCurrencies(){
        int selected = 0;

        WidgetConnectionItem[] currencies = createCurrencyListWithBase(1);
        setCurrencyAdapter(currencies, selected);
    }

    /**
     * Rebuilds the currency list from the table and selects the slot whose code equals the stored
     * currency. Example: stored "EUR" at list index 1 selects slot 2. "base_currency", an empty
     * value or an unknown code all leave position 0.
     */
    private void populateCurrencySpinner() {
        String selectedCurrency = "";
        int selected = 0;

        CurrencyDatabase currencyDao = new CurrencyDatabase(context);
        List<ContentValues> currencyList = currencyDao.getCurrencies(connectionId);

        WidgetConnectionItem[] currencies = createCurrencyListWithBase(1);

        HashMap<String, String> activeConnection = new ConnectionDatabase(context).getConnection(connectionId);

        if (activeConnection != null) {
            selectedCurrency = activeConnection.get("currency");
            if (selectedCurrency == null || selectedCurrency.equals("")) {
                selectedCurrency = "";
            }
        }

        if (currencyList != null && currencyList.size() > 0) {
            currencies = createCurrencyListWithBase(currencyList.size() + 1);
            selected =  selectedCurrency.equals("base_currency") ? 0 : selected;
            for (int i = 0; i < currencyList.size(); i++) {
                ContentValues row = currencyList.get(i);
                String code = row.getAsString("code");
                currencies[i+1] = new WidgetConnectionItem(row.getAsString("name"), code);

                selected = (selectedCurrency.equals(code)) ? i+1 : selected;
            }
        }
        setCurrencyAdapter(currencies, selected);
    }

    /**
     * These listeners are created when the activity object is constructed and are attached to
     * their buttons in onCreate.
     */
    private View.OnClickListener detectTypeListener =
            new DetectTypeClickListener(this);

    private View.OnClickListener testConnectionListener =
            new TestConnectionClickListener(this);

    private View.OnClickListener saveListener =
            new SaveClickListener(this);

    /**
     * Handles the QR scan result. The scan text is Base64 holding UTF-8 JSON with optional "url",
     * "login" and "password" keys. A scanned password is also stored in rawPassword so that
     * resolvePassword leaves it unhashed. Invalid Base64 returns early, and invalid JSON skips the
     * confirmation toast. Any failure while re-initializing the app is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppInitializer appInitializer = new AppInitializer(context);
        try {
            appInitializer.initialize();
        }catch(Exception e){}
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String scanContent = intent.getStringExtra("SCAN_RESULT");
                byte[] scanContentDecoded;
                try {
                    scanContentDecoded = Base64.decode(scanContent, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                }
                String string = null;
                try {
                    string = new String(scanContentDecoded, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (string != null) {
                    try {
                        JSONObject data = new JSONObject(string);

                        if (data.has("url")) {
                            String url = data.get("url").toString();
                            url = trimSpaces(url);
                            storeUrlInput.setText(url);
                        }

                        if (data.has("login")) {
                            String login = data.get("login").toString();
                            usernameInput.setText(login);
                        }
                        if (data.has("password")) {
                            String pass = data.get("password").toString();
                            rawPassword = pass;
                            passwordInput.setText(pass);
                        }

                        Toast toastConf = Toast.makeText(context, getResources().getString(R.string.str_configuration_applied), Toast.LENGTH_LONG);
                        toastConf.show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (resultCode == RESULT_CANCELED) {
                Log.i("App", "Scan unsuccessful");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only when it still points at this instance, so it is not
        // nulled after a newer screen has replaced it.
        if (currentInstance == this) {
            currentInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Context context = this;
        AppInitializer appInitializer = new AppInitializer(context);
        // The app is re-initialized after every configuration change, after the superclass has
        // handled the change.
        appInitializer.initialize();
    }

    /**
     * Order matters here: the app is initialized before the layout is inflated, all views are
     * found before notification state is restored and before loadConnection fills them, and
     * initialUrl is read only after the form has been filled. The click and change listeners are
     * attached last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        currentInstance = this;

        AppInitializer appInitializer = new AppInitializer(context);
        appInitializer.initialize();

        setContentView(R.layout.connection_conf);
        setTitle(getResources().getString(R.string.wg_conn_config));

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Falls back to -1 when extras exist without the key; with no extras at all,
            // connectionId keeps its initial 0.
            connectionId = extras.getInt("currentConnect", -1);
        }

        action = getIntent().getAction();

        if(action.equals("add_connection")) {
            try {
                MainApp.getInstance().getTracker().setScreenName("Add New Connection Screen");
                MainApp.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
            }catch(Exception e){}
            // The boolean passed to the helper is true when adding and false when editing.
            screenHelper = new ConnectionScreenHelper(context, true);
        }

        if(action.equals("edit_connection")){
            try {
                MainApp.getInstance().getTracker().setScreenName("Edit Connection Screen");
                MainApp.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
            }catch(Exception e){}
            screenHelper = new ConnectionScreenHelper(context, false);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        connectionDao = new ConnectionDatabase(context);

        //takes connection title txtbox
        this.storeTitleInput = (EditText) findViewById(R.id.store_title);
        if(action.equals("add_connection")) {
            // A new connection starts with "My" followed by the cart name string as its title.
            storeTitleInput.setText("My "+getResources().getString(R.string.cart_name));
        }
        this.connTypeSpinner = (Spinner) findViewById(R.id.spinnerConnType);
        this.storeUrlInput = (EditText) findViewById(R.id.store_url);
        this.usernameInput = (EditText) findViewById(R.id.username);
        this.passwordInput = (EditText) findViewById(R.id.password);
        this.getTitleCheck = (CheckBox) findViewById(R.id.get_title);
        this.askPasswordCheck = (CheckBox) findViewById(R.id.ask_password);
        this.showStoreNameCheck = (CheckBox) findViewById(R.id.show_store_name);

        this.secureConnectionCheck = (CheckBox) findViewById(R.id.secureConnection);
        this.newOrderNotifCheck = (CheckBox) findViewById(R.id.pushNotif_newOrder);
        this.orderStatusNotifCheck = (CheckBox) findViewById(R.id.chbxPushNotif_OrderStatuses);
        this.newCustomerNotifCheck = (CheckBox) findViewById(R.id.pushNotif_newCustomer);

        //inits the storeGroup spinner
        this.storeGroupSpinner = (Spinner) findViewById(R.id.spinnerStoreGroups);
        // Converts 50 dp to pixels for the current screen. Example: a density of 2.0 gives a
        // spinner 100 px high.
        int storeGroupHeightDp = 50;
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, storeGroupHeightDp, context.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        storeGroupSpinner.setLayoutParams(lp);

        //inits the currency spinner
        this.currencySpinner = (Spinner) findViewById(R.id.spinnerStoreGroupsCurrencies);

        ImageButton btnRefreshStoreGroups = (ImageButton) findViewById(R.id.btn_refresh_store_groups);
        btnRefreshStoreGroups.setOnClickListener(new RefreshStoreGroupsClickListener(this));

        PreferenceController prefController = new PreferenceController(context);
        String strNotifNotSupport = prefController.getStringOrNull("push_notification_not_supported");
        // When push is flagged as unsupported, all three notification boxes are unticked and
        // locked.
        if(strNotifNotSupport != null && strNotifNotSupport.equals("true")) {

            this.newOrderNotifCheck.setChecked(false);
            this.newOrderNotifCheck.setEnabled(false);
            this.orderStatusNotifCheck.setChecked(false);
            this.orderStatusNotifCheck.setEnabled(false);
            this.newCustomerNotifCheck.setChecked(false);
            this.newCustomerNotifCheck.setEnabled(false);

        } else {
            if (action.equals("edit_connection")) {
                String strReceivePushNotifNewOrder = prefController.getStringOrNull(connectionId + "_receivePushNotifNewOrder");
                // A missing key leaves the box ticked; only a stored value other than "true" or
                // "disabled" unticks it. Example: "false" unticks it.
                if (strReceivePushNotifNewOrder != null && strReceivePushNotifNewOrder.equals("true") == false && strReceivePushNotifNewOrder.equals("disabled") == false) {
                    newOrderNotifCheck.setChecked(false);
                } else {
                    newOrderNotifCheck.setChecked(true);
                }

                String strPushNotifChangeOrderStatus = prefController.getStringOrNull(connectionId + "_push_notif_change_order_status");
                String strPushNotifOrderStatuses = prefController.getStringOrNull(connectionId + "_push_notif_order_statuses");
                // && binds tighter than ||, so the box is also unticked whenever no order-status
                // list has been saved, whatever the change flag says.
                if (strPushNotifChangeOrderStatus != null && strPushNotifChangeOrderStatus.equals("true") == false && strPushNotifChangeOrderStatus.equals("disabled") == false
                        || strPushNotifOrderStatuses == null || strPushNotifOrderStatuses.length() <= 0) {
                    orderStatusNotifCheck.setChecked(false);
                } else {
                    orderStatusNotifCheck.setChecked(true);
                }

                String strReceivePushNotifNewCustomer = prefController.getStringOrNull(connectionId + "_receivePushNotifNewCustomer");
                if (strReceivePushNotifNewCustomer != null && strReceivePushNotifNewCustomer.equals("true") == false && strReceivePushNotifNewCustomer.equals("disabled") == false) {
                    newCustomerNotifCheck.setChecked(false);
                } else {
                    newCustomerNotifCheck.setChecked(true);
                }
            } else {
                // A new connection starts with new-order and new-customer alerts on and
                // order-status alerts off.
                newOrderNotifCheck.setChecked(true);
                orderStatusNotifCheck.setChecked(false);
                newCustomerNotifCheck.setChecked(true);
            }
        }

        if(action.equals("add_connection")) {
            storeUrlInput.setFocusableInTouchMode(true);
            storeUrlInput.requestFocus();

            showEmptyStoreGroups();
            showEmptyCurrencies();
        }

        if(action.equals("edit_connection")) {
            loadConnection();
        }

        initialUrl = storeUrlInput.getText().toString();
        initialUrl = trimSpaces(initialUrl);

        connTypeSpinner.setOnItemSelectedListener(new ConnTypeSelectedListener(this));

        Button btnDetectConnectionType = (Button) findViewById(R.id.btn_detect_conn_type);
        btnDetectConnectionType.setOnClickListener(detectTypeListener);

        Button btnTestConnection = (Button) findViewById(R.id.connect_test);
        btnTestConnection.setOnClickListener(testConnectionListener);

        Button btnSaveConnection = (Button) findViewById(R.id.connect_save);
        btnSaveConnection.setOnClickListener(saveListener);

        ImageButton editOrderStatus = (ImageButton) findViewById(R.id.pushNotif_OrderStatusChanging);

        // The edit button takes its icon and enabled state from the order-status box;
        // OrderStatusCheckedListener is passed the button for later changes.
        if(orderStatusNotifCheck.isChecked() == true){
            editOrderStatus.setImageResource(R.drawable.ic_action_edit_property);
            editOrderStatus.setEnabled(true);
        } else {
            editOrderStatus.setImageResource(R.drawable.ic_action_edit_property_dsb);
            editOrderStatus.setEnabled(false);
        }

        editOrderStatus.setOnClickListener(new OrderStatusEditClickListener(this));

        orderStatusNotifCheck.setOnCheckedChangeListener(new OrderStatusCheckedListener(this, editOrderStatus));


        Button helpButton = (Button) findViewById(R.id.help_btn);
        helpButton.setOnClickListener(new HelpClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_pref_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Scanning fills the form through onActivityResult; the home button closes the screen
        // without saving.
        switch (item.getItemId()) {
            case R.id.action_scan_qr:
                this.startQrScan();
                break;
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
