/*
 * Stand-in of the shop's connector module for this project's tests and runs: a plain JVM HTTP
 * server on 127.0.0.1 that answers the app's `call_function` requests from a small shop kept in
 * memory (seeded from /shop-seed.json on the class path, or from another seed file, changed while it
 * runs).
 *
 * Endpoint: /index.php?fc=module&module=mobassistantconnector&controller=mobassistantconnector
 * (also /mobile-bridge.php?mob=1); parameters from the query, a form body or multipart parts;
 * another `module` (the newer connector probed by HEAD) answers 404.
 * Digest H = lowercase hex MD5 of the UTF-8 text; the app sends hash = H(login + H(password)).
 * Errors are a JSON array holding one word, e.g. ["auth_error"], ["bad_session_key"].
 * Every object answer has "module_response":"1"; lists sit under these keys:
 *
 *   call_function               answer keys
 *   get_version                 session_key, module_version, cart_version (hash only; no key check)
 *   (any call sent with hash)   session_key, module_version, cart_version; the app re-sends with key
 *   test_config                 test, permission_granted (1, only with check_permission)
 *   get_store_title             title
 *   get_stores                  stores: [{group_id, name, shops: [{id_shop, name}]}]
 *   get_product_to_edit         product: {id_product, name/description/description_short {id_lang: text},
 *                               status, reference, ean, upc, isbn, price_tax_excluded, id_tax_rules_group,
 *                               quantity, cost_price, id_manufacturer, minimum_quantity, has_combinations,
 *                               priority_management, specific_price: [{id_specific_price, id_currency,
 *                               id_country, id_group, id_customer, data_from, data_to (seconds), price,
 *                               discount, reduction_type, tax ("0" incl.), starting_at, customer?: {id_customer,
 *                               value}}], seo: {meta_title, meta_description, friendly_url: [{id_lang, value}]},
 *                               availability_preferences: {in_stock, out_of_stock, availability_date,
 *                               available_for_order}, main_image}, images: [{id_image, image_url}] and the
 *                               lists below; {"0": "product_not_assigned_to_shop"} outside the product's shops
 *   get_data_for_new_product    multistore_enabled, max_file_upload_in_bytes, languages {id: name}, currency
 *                               {sign}, tax_rules_groups, countries, currencies [{id_currency, name}],
 *                               customer_groups [{id_lang, value: [{id_group, name}]}], manufacturers
 *                               [{id_manufacturer, value}], image_placeholder
 *   update_product / add_product  product = the JSON above (as the edit form sends it) -> success, product_id
 *                               (add); with a file part "image": one image of product_id (main_image 1: cover)
 *   find_customer               customer_list: [{id_customer, value}] for search_value
 *   get_product_combinations    combinations: [{id_product_attribute, name, quantity, minimal_quantity,
 *                               available_date, reference, wholesale_price, price, unit_price_impact, weight,
 *                               ean13, isbn, upc, default_on, images: [{id_image}]}] of product_id
 *   update_product_combinations success; combinations (changed ones, as above), deleted_combinations "3,5"
 *   delete_product_combinations success; all=1 or id_product_attribute "3,5"
 *   get_attribute_groups        attribute_groups: [{id_attribute_group, name, attributes: [{id_attribute, name}]}]
 *   generate_product_combinations  success, count; attributes "1,5": one combination per choice of a value a group
 *   get_currencies              currencies: [{code, name}]
 *   get_orders_statuses         statuses: [{st_id, st_name}]
 *   get_carriers                carriers: [{code (the id_carrier), name, statuses: [{code, name}]}]
 *   get_orders                  orders_count, orders_total, orders: [{id_order, order_number, customer,
 *                               firstname, lastname, customer_email, total_paid, ord_status, status_code,
 *                               date_add, count_prods, shop_name}]; statuses "a|b", orders_from, orders_to
 *                               (MM/dd/yyyy), search_order_id (id, reference, part of e-mail or name),
 *                               sort_by id|name|total|qty, order_by, show, page (0 is the first page)
 *   get_orders_info             order_info: {status, status_code, total_paid, id_customer, customer, email,
 *                               phone, payment_method, shipping_method, total_products, total_shipping,
 *                               total_discounts, billing_address, shipping_address, customer_note,
 *                               admin_comments}, o_products_count, order_products: [{product_id,
 *                               product_name, product_quantity, price (the line's total), current_price, sku, ean13, upc,
 *                               product_image...}], order_tracking: [{tracking_number, carrier_name,
 *                               weight, date_add, track_url}], actions, pdf_invoice; only_items=1: products
 *   get_order_product_list_pickup  o_products_count, order_products (as above) of order_id
 *   set_order_action            success ("true") or error; action change_status (new_status),
 *                               update_track_number (tracking_number, is_mail), del_track (tracking_number)
 *   get_order_pdf               the order as a PDF (application/pdf)
 *   get_customers               customers_count, customers: [{id_customer, firstname, lastname, full_name,
 *                               email, date_add, total_orders}]; search_val, cust_with_orders, statuses,
 *                               customers_from, customers_to, sort_by id|name|qty, order_by, show, page
 *   get_customers_info          user_info: {firstname, lastname, email, date_add}, sum_ords, c_orders_count,
 *                               customer_orders (rows of get_orders), addresses; user_id (-1: by email)
 *   get_abandoned_carts_list    abandoned_carts_count, abandoned_carts_total, abandoned_carts: [{id_cart,
 *                               customer, email, phone, cart_total, cart_count_products, date_add,
 *                               shop_name, carrier_name, account_registered}]; search_carts, carts_from,
 *                               carts_to, sort_by id|name|total|qty, order_by, show, page
 *   get_abandoned_cart_details  cart_info (a row as above with id_customer), cart_products_count,
 *                               cart_products: [{product_id, product_name, quantity, sku, price...}]
 *   push_notification_settings  success ("true")
 *   delete_push_config          success ("true")
 *   search_products             products_count, products: [{product_id, name, sku, quantity, price,
 *                               wholesale_price, ean13, upc, isbn (when set), status_code, status_title,
 *                               stock_title, shop_name, product_image (without without_thumbnails)}];
 *                               val "a|b" looked for in params pr_id|pr_sku|pr_name or ean13|upc|isbn;
 *                               sort_by id|name|qty|price|status, order_by asc|desc, show, page
 *   search_products_ordered     products_count, products: as above from order lines in
 *                               products_from..products_to (MM/dd/yyyy) with statuses "st_id|st_id"
 *                               ("" or "-1": all); quantity and price are the amounts ordered;
 *                               order_id per line, or group_by_product_id=1 for one row a product;
 *                               sort_by id|name|qty|total
 *   get_store_stats             total_sales, count_orders, count_customers, count_products,
 *                               order_status_stats: [{code, name, count, total}], data_graphs:
 *                               {average: {group_by day|week|month, avg_sum_orders, avg_orders,
 *                               avg_customers, avg_cust_order, return_customers}, points: [{label,
 *                               orders, sales}]}, module_version; for stats_from..stats_to, statuses,
 *                               cust_with_orders (1: count_customers counts the buyers)
 *   (unknown call_function)     ["old_module"]
 */
package shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShopServer {

    static final String MODULE_PATH = "/index.php";
    static final String BRIDGE_PATH = "/mobile-bridge.php";

    /** One `call_function`: fills `out` (which already holds module_response) or throws an error word. */
    interface Call {
        void answer(ShopRequest request, JsonObject out);
    }

    /** An answer that is no JSON (the order PDF): sent as it is with its content type. */
    static final class RawAnswer extends RuntimeException {
        final String contentType;
        final byte[] body;

        RawAnswer(String contentType, byte[] body) {
            super(contentType, null, false, false);
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** An error word the app maps to a code (auth_error, bad_session_key, action_forbidden...). */
    static final class ShopError extends RuntimeException {
        ShopError(String word) {
            super(word);
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, Call> calls = new HashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** The whole shop, as in the seed file; changed by the calls while the server runs. */
    final JsonObject data;

    private ShopServer(int port, String seed) throws IOException {
        data = loadSeed(seed);
        registerCalls();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static ShopServer start(int port) {
        return start(port, null);
    }

    /** Starts from the seed file at that path, or from /shop-seed.json when it is null or empty. */
    public static ShopServer start(int port, String seed) {
        try {
            return new ShopServer(port, seed);
        } catch (IOException e) {
            throw new IllegalStateException("Shop stand-in could not start on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        ShopServer shop = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
        System.out.println("Shop stand-in: http://127.0.0.1:" + shop.port() + MODULE_PATH
                + "?fc=module&module=mobassistantconnector&controller=mobassistantconnector");
        System.out.println("Store URL: 127.0.0.1:" + shop.port() + " (protocol: no SSL)");
        System.out.println("Login: " + str(shop.data, "login") + "  Password: " + str(shop.data, "password"));
    }

    // ---- calls ----

    private void registerCalls() {
        OrderCalls.register(this, calls);
        EditorCalls.register(this, calls);
        calls.put("test_config", (r, out) -> {
            out.addProperty("test", "1");
            if (r.has("check_permission"))
                out.addProperty("permission_granted", 1);
        });
        calls.put("get_store_title", (r, out) -> out.addProperty("title", storeTitle(r.shopId())));
        calls.put("get_stores", (r, out) -> out.add("stores", data.getAsJsonArray("store_groups").deepCopy()));
        calls.put("get_currencies", (r, out) -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("currencies")) {
                JsonObject currency = new JsonObject();
                currency.addProperty("code", str(e.getAsJsonObject(), "code"));
                currency.addProperty("name", str(e.getAsJsonObject(), "name"));
                list.add(currency);
            }
            out.add("currencies", list);
        });
        calls.put("get_orders_statuses", (r, out) -> out.add("statuses", data.getAsJsonArray("order_statuses").deepCopy()));
        calls.put("get_carriers", (r, out) -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("carriers")) {
                JsonObject carrier = new JsonObject();
                carrier.addProperty("code", str(e.getAsJsonObject(), "id_carrier"));
                carrier.addProperty("name", str(e.getAsJsonObject(), "name"));
                carrier.add("statuses", e.getAsJsonObject().getAsJsonArray("statuses").deepCopy());
                list.add(carrier);
            }
            out.add("carriers", list);
        });
        calls.put("push_notification_settings", (r, out) -> {
            removePushConfigs(r);
            JsonObject config = new JsonObject();
            for (String name : new String[]{"registration_id", "app_connection_id", "push_new_order",
                    "push_order_statuses", "push_new_customer", "push_currency_code",
                    "device_unique_id", "device_name", "account_email"})
                config.addProperty(name, r.get(name));
            config.addProperty("id_shop", r.shopId());
            data.getAsJsonArray("push_configs").add(config);
            out.addProperty("success", "true");
        });
        calls.put("delete_push_config", (r, out) -> {
            removePushConfigs(r);
            out.addProperty("success", "true");
        });
        CatalogCalls.register(this, calls);
    }

    private String storeTitle(int shopId) {
        for (JsonElement group : data.getAsJsonArray("store_groups"))
            for (JsonElement shop : group.getAsJsonObject().getAsJsonArray("shops"))
                if (shop.getAsJsonObject().get("id_shop").getAsInt() == shopId)
                    return str(shop.getAsJsonObject(), "name");
        return str(data, "title");
    }

    private void removePushConfigs(ShopRequest r) {
        Iterator<JsonElement> it = data.getAsJsonArray("push_configs").iterator();
        while (it.hasNext()) {
            JsonObject config = it.next().getAsJsonObject();
            if (str(config, "registration_id").equals(r.get("registration_id"))
                    && str(config, "app_connection_id").equals(r.get("app_connection_id")))
                it.remove();
        }
    }

    // ---- transport and session ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            ShopRequest request = ShopRequest.read(exchange);
            // The module's own parameters may come in the query or (Retrofit POST) in the body;
            // another module name (the newer connector's probe) is not here.
            String module = request.get("module");
            if (!path.equals(BRIDGE_PATH) && !(path.equals(MODULE_PATH)
                    && (module.isEmpty() || module.equals("mobassistantconnector")))) {
                send(exchange, 404, null);
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                send(exchange, 200, null);
            } else {
                JsonElement answer;
                synchronized (this) {
                    answer = answer(request);
                }
                send(exchange, 200, GSON.toJson(answer));
            }
        } catch (RawAnswer raw) {
            exchange.getResponseHeaders().set("Content-Type", raw.contentType);
            exchange.sendResponseHeaders(200, raw.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(raw.body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private JsonElement answer(ShopRequest r) {
        String function = r.get("call_function");
        String key = r.get("key");
        try {
            if (function.equals("get_version")) {
                return sessionAnswer(r, str(data, "module_version"));
            }
            if (key.isEmpty() || !sessions.contains(key)) {
                if (!r.get("hash").isEmpty() || key.isEmpty())
                    return sessionAnswer(r, str(data, "module_version").replaceAll("\\D", ""));
                throw new ShopError("bad_session_key");
            }
            Call call = calls.get(function);
            if (call == null)
                throw new ShopError("old_module");
            JsonObject out = moduleResponse();
            call.answer(r, out);
            return out;
        } catch (ShopError e) {
            JsonArray word = new JsonArray();
            word.add(e.getMessage());
            return word;
        }
    }

    /**
     * A valid hash opens a session. `module_version` is "$Revision: N $" for get_version (the app
     * strips it) and plain "N" for other calls (the app reads it there with getInt).
     */
    private JsonObject sessionAnswer(ShopRequest r, String moduleVersion) {
        if (!r.get("hash").equals(md5(str(data, "login") + md5(str(data, "password")))))
            throw new ShopError("auth_error");
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String key = hex(bytes);
        sessions.add(key);
        JsonObject out = moduleResponse();
        out.addProperty("session_key", key);
        out.addProperty("module_version", moduleVersion);
        out.addProperty("cart_version", str(data, "cart_version"));
        return out;
    }

    private static JsonObject moduleResponse() {
        JsonObject out = new JsonObject();
        out.addProperty("module_response", "1");
        return out;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- helpers ----

    static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static JsonObject loadSeed(String seed) throws IOException {
        try (InputStream in = seed == null || seed.isEmpty() ? ShopServer.class.getResourceAsStream("/shop-seed.json")
                : new FileInputStream(seed)) {
            if (in == null)
                throw new IOException("/shop-seed.json is not on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
