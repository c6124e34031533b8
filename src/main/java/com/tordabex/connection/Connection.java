package com.tordabex.connection;

import com.tordabex.MainApp;
import com.tordabex.utils.StringUtils;

/**
 * One store connection: a row of the Connections table (ConnectionRepository) plus the state the
 * connector keeps while talking to the store. Int flags are 0/1. Column names in brackets.
 */
public class Connection {

    public int id;
    // Firestore document id, kept once generated [uid]
    public String uid;
    // Host and path of the store, without scheme [store_url]
    public String storeUrl = "";
    // [store_title]
    public String title = "";
    // [username]
    public String login = "";
    // Already hashed with StringUtils.hash [userpass]
    public String password = "";
    // Auto, TLSv1.3 ... SSLv3 or "no SSL" [ssl_protocol]
    public String protocol = "Auto";
    // 0 module connector, 1 bridge [connection_type]
    public int connectionType;
    // Module build, from "$Revision: N $" [module_version]
    public int moduleVersion;
    // Shop version, e.g. "1.7.6.5" [cart_version]
    private String cartVersion = "";
    // Null until read from the row [session_key]
    public String sessionKey;
    // 0 Retrofit first, 1 Ion first [client_type]
    public int clientType;
    // GET or POST [request_method]
    private String requestMethod = "GET";
    // Shop or group id, -1 for all shops [store_group_id]
    public int shopId = -1;
    // 1 sends the shop as id_shop, else shop_id [shop_id_format]
    public int shopIdFormat;
    // "base_currency" or a currency code [currency]
    public String currencyCode = "";
    // JSON map of status code to colour, empty until set [status_colors]
    public String statusColors = "";
    // Push statuses "a|b", "-1" all, "" none [push_statuses]
    public String pushStatuses = "";
    // Order status filter "a|b", "-1" none selected [order_statuses]
    public String orderStatuses = "";
    // [ask_pass]
    public int askPassword;
    // [get_title]
    public int fetchTitle;
    // [show_store_name]
    public int showStoreName;
    // [show_product_thumb]
    public int showProductThumbs;
    // [url_with_store_code]
    public int urlWithStoreCode;
    // [push_new_order]
    public int pushNewOrder;
    // [push_new_customer]
    public int pushNewCustomer;
    // [play_notification_signal_until_it_is_reviewed]
    public int ringUntilReviewed;
    // Customers with orders only [show_customer_without_orders]
    public int withOrdersOnly;
    // Not stored: list options of the screens
    public int allStatuses;
    public int option;
    public int secondOption;
    public int priceSupport;
    public int totalSupport;
    // Not stored: set by the cloud sync when the statuses must be fetched
    public boolean shouldFetchOrderStatuses;

    public String getVersion() {
        return cartVersion;
    }

    public void setVersion(String cartVersion) {
        this.cartVersion = cartVersion == null ? "" : cartVersion;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public boolean hasSessionKey() {
        return sessionKey != null && !sessionKey.isEmpty();
    }

    // The request hash: the stored password is already hashed
    public String getHash() {
        return StringUtils.hash(login + password);
    }

    /**
     * The connector's address, always with a query part: scheme by protocol, the store URL, then
     * the module controller (type 0) or the bridge script (type 1).
     */
    public String getUrl() {
        String scheme = "no SSL".equals(protocol) ? "http://" : "https://";
        String path = connectionType == 0 ? MainApp.connectorPath : "mobile-bridge.php?mob=1";
        return scheme + storeUrl + (storeUrl.endsWith("/") ? "" : "/") + path;
    }
}
