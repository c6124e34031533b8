/*
 * Stand-in of the shop's connector module for this project's tests and runs: the product search
 * calls (product list, ordered products, barcode look-ups) and the store statistics of the
 * dashboard and the widget, answered from the shop data ShopServer keeps. Keys: see the table at
 * the top of ShopServer.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves three calls registered by name into the map ShopServer dispatches from: a filtered,
 * sorted and paged product search; ordered products summed per order line or per product; and
 * store statistics with per-status counts, averages and graph points. Each call reads the shared
 * shop data of ShopServer and filters by the request's shop id, where 0 or less means every shop,
 * and by order dates and statuses. Order amounts are divided by the order currency's rate to reach
 * the default currency. Money is then written with the requested currency's sign and rate, or with
 * the default currency's when the code matches none.
 */
final class CatalogCalls {

    private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private final ShopServer shop;
    private final JsonObject data;

    private CatalogCalls(ShopServer shop) {
        this.shop = shop;
        this.data = shop.data;
    }

    static void register(ShopServer shop, Map<String, ShopServer.Call> calls) {
        CatalogCalls c = new CatalogCalls(shop);
        calls.put("search_products", c::searchProducts);
        calls.put("search_products_ordered", c::searchOrderedProducts);
        calls.put("get_store_stats", c::storeStats);
    }

    // ---- search_products ----

    /**
     * `val` holds one or more values split by "|"; `params` names the fields they are looked for
     * in: pr_id (equal id), pr_sku and pr_name (part of the reference or name, any case), ean13,
     * upc and isbn (equal code of the product or of one of its combinations).
     */
    private void searchProducts(ShopRequest r, JsonObject out) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject product = e.getAsJsonObject();
            if (inShop(product, r.shopId()) && matches(r, product))
                found.add(product);
        }
        Comparator<JsonObject> order;
        switch (r.get("sort_by")) {
            case "name": order = Comparator.comparing(p -> name(p).toLowerCase(Locale.ROOT)); break;
            case "qty": order = Comparator.comparingInt(p -> p.get("quantity").getAsInt()); break;
            case "price": order = Comparator.comparingDouble(p -> p.get("price").getAsDouble()); break;
            case "status": order = Comparator.comparing(p -> ShopServer.str(p, "active")); break;
            default: order = Comparator.comparingInt(p -> p.get("id_product").getAsInt());
        }
        found.sort(r.get("order_by").equals("desc") ? order.reversed() : order);

        JsonObject currency = currency(r);
        JsonArray rows = new JsonArray();
        for (JsonObject p : page(r, found)) {
            JsonObject row = new JsonObject();
            row.addProperty("product_id", p.get("id_product").getAsLong());
            row.addProperty("name", name(p));
            row.addProperty("sku", ShopServer.str(p, "reference"));
            row.addProperty("quantity", p.get("quantity").getAsString());
            row.addProperty("price", money(p.get("price").getAsDouble(), currency));
            row.addProperty("wholesale_price", money(p.get("wholesale_price").getAsDouble(), currency));
            for (String code : new String[]{"ean13", "upc", "isbn"})
                if (!ShopServer.str(p, code).isEmpty())
                    row.addProperty(code, ShopServer.str(p, code));
            boolean active = ShopServer.str(p, "active").equals("1");
            row.addProperty("status_code", active ? "1" : "0");
            row.addProperty("status_title", active ? "Enabled" : "Disabled");
            row.addProperty("stock_title", p.get("quantity").getAsInt() > 0 ? "In stock" : "Out of stock");
            row.addProperty("shop_name", shopName(r.shopId() > 0 || array(p, "shops").size() == 0 ? r.shopId() : array(p, "shops").get(0).getAsInt()));
            addImage(r, p, row);
            rows.add(row);
        }
        out.addProperty("products_count", String.valueOf(found.size()));
        out.add("products", rows);
    }

    private boolean matches(ShopRequest r, JsonObject p) {
        if (r.get("val").isEmpty())
            return true;
        for (String value : r.get("val").split("\\|")) {
            for (String field : r.get("params").split("\\|")) {
                switch (field) {
                    case "pr_id":
                        if (value.trim().equals(p.get("id_product").getAsString())) return true;
                        break;
                    case "pr_sku":
                        if (contains(ShopServer.str(p, "reference"), value)) return true;
                        break;
                    case "pr_name":
                        if (contains(name(p), value)) return true;
                        break;
                    case "ean13":
                    case "upc":
                    case "isbn":
                        if (!value.isEmpty() && value.equals(ShopServer.str(p, field))) return true;
                        for (JsonElement c : array(p, "combinations"))
                            if (!value.isEmpty() && value.equals(ShopServer.str(c.getAsJsonObject(), field))) return true;
                        break;
                }
            }
        }
        return false;
    }

    private void addImage(ShopRequest r, JsonObject p, JsonObject row) {
        if (r.has("without_thumbnails") || array(p, "images").size() == 0)
            return;
        JsonObject image = array(p, "images").get(0).getAsJsonObject();
        for (JsonElement e : array(p, "images"))
            if (e.getAsJsonObject().get("cover").getAsInt() == 1)
                image = e.getAsJsonObject();
        row.addProperty("product_image", "http://127.0.0.1:" + shop.port() + "/img/p/" + image.get("id_image").getAsInt() + ".jpg");
    }

    // ---- search_products_ordered ----

    /**
     * Products of the orders in products_from..products_to (MM/dd/yyyy, either may be empty) with
     * the given statuses ("st_id|st_id"; "" or "-1" is every status): one row per order line with
     * its order_id, or with group_by_product_id=1 one row per product. quantity is the quantity
     * ordered and price the amount ordered.
     */
    private void searchOrderedProducts(ShopRequest r, JsonObject out) {
        JsonObject currency = currency(r);
        boolean grouped = r.get("group_by_product_id").equals("1");
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        Map<String, Double> amounts = new LinkedHashMap<>();
        for (JsonObject order : orders(r, r.get("products_from"), r.get("products_to"))) {
            double rate = rate(order);
            for (JsonElement e : order.getAsJsonArray("products")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject product = product(line.get("product_id").getAsInt());
                if (product != null && !matches(r, product))
                    continue;
                String key = grouped ? line.get("product_id").getAsString()
                        : order.get("id_order").getAsString() + "/" + line.get("product_id").getAsString()
                        + "/" + line.get("product_attribute_id").getAsString();
                JsonObject row = rows.get(key);
                if (row == null) {
                    row = new JsonObject();
                    row.addProperty("product_id", line.get("product_id").getAsLong());
                    row.addProperty("name", grouped && product != null ? name(product) : ShopServer.str(line, "product_name"));
                    row.addProperty("sku", grouped && product != null ? ShopServer.str(product, "reference") : ShopServer.str(line, "sku"));
                    row.addProperty("quantity", "0");
                    if (!grouped)
                        row.addProperty("order_id", order.get("id_order").getAsString());
                    if (product != null) {
                        row.addProperty("wholesale_price", money(product.get("wholesale_price").getAsDouble(), currency));
                        row.addProperty("stock_title", product.get("quantity").getAsInt() > 0 ? "In stock" : "Out of stock");
                        addImage(r, product, row);
                    }
                    rows.put(key, row);
                    amounts.put(key, 0.0);
                }
                int qty = line.get("product_quantity").getAsInt();
                row.addProperty("quantity", String.valueOf(row.get("quantity").getAsInt() + qty));
                amounts.put(key, amounts.get(key) + qty * line.get("price").getAsDouble() / rate);
            }
        }
        List<String> keys = new ArrayList<>(rows.keySet());
        Comparator<String> order;
        switch (r.get("sort_by")) {
            case "name": order = Comparator.comparing(k -> ShopServer.str(rows.get(k), "name").toLowerCase(Locale.ROOT)); break;
            case "qty": order = Comparator.comparingInt(k -> rows.get(k).get("quantity").getAsInt()); break;
            case "total": order = Comparator.comparingDouble(amounts::get); break;
            default: order = Comparator.comparingLong(k -> rows.get(k).get("product_id").getAsLong());
        }
        keys.sort(r.get("order_by").equals("desc") ? order.reversed() : order);
        JsonArray list = new JsonArray();
        for (String key : page(r, keys)) {
            rows.get(key).addProperty("price", money(amounts.get(key), currency));
            list.add(rows.get(key));
        }
        out.addProperty("products_count", String.valueOf(keys.size()));
        out.add("products", list);
    }

    // ---- get_store_stats ----

    /**
     * Orders of stats_from..stats_to (MM/dd/yyyy, empty is unbounded) with the given statuses:
     * totals, the orders per status, averages per day, week or month (by the length of the
     * period) and data_graphs.points, one {label, orders, sales} per day, week or month that has
     * orders. count_customers counts the customers of those orders with cust_with_orders=1, else
     * the customers registered in the period. custom_period is taken as given by the dates.
     */
    private void storeStats(ShopRequest r, JsonObject out) {
        JsonObject currency = currency(r);
        List<JsonObject> orders = orders(r, r.get("stats_from"), r.get("stats_to"));
        double sales = 0;
        int products = 0;
        Set<Integer> buyers = new HashSet<>();
        Map<String, int[]> statusCounts = new LinkedHashMap<>();
        Map<String, Double> statusTotals = new LinkedHashMap<>();
        LocalDate first = parseDate(r.get("stats_from"));
        LocalDate last = parseDate(r.get("stats_to"));
        for (JsonObject order : orders) {
            double total = order.get("total_paid").getAsDouble() / rate(order);
            sales += total;
            buyers.add(order.get("id_customer").getAsInt());
            for (JsonElement line : order.getAsJsonArray("products"))
                products += line.getAsJsonObject().get("product_quantity").getAsInt();
            String status = ShopServer.str(order, "st_id");
            statusCounts.computeIfAbsent(status, s -> new int[1])[0]++;
            statusTotals.merge(status, total, Double::sum);
            LocalDate day = orderDate(order);
            if (r.get("stats_from").isEmpty() && (first == null || day.isBefore(first))) first = day;
            if (r.get("stats_to").isEmpty() && (last == null || day.isAfter(last))) last = day;
        }

        int customers = 0;
        if (r.get("cust_with_orders").equals("1")) {
            customers = buyers.size();
        } else {
            for (JsonElement e : data.getAsJsonArray("customers")) {
                JsonObject customer = e.getAsJsonObject();
                if ((r.shopId() <= 0 || customer.get("id_shop").getAsInt() == r.shopId())
                        && inRange(date(ShopServer.str(customer, "date_add")), r.get("stats_from"), r.get("stats_to")))
                    customers++;
            }
        }
        out.addProperty("total_sales", money(sales, currency));
        out.addProperty("count_orders", String.valueOf(orders.size()));
        out.addProperty("count_customers", String.valueOf(customers));
        out.addProperty("count_products", String.valueOf(products));

        JsonArray statuses = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("order_statuses")) {
            String code = ShopServer.str(e.getAsJsonObject(), "st_id");
            if (!statusCounts.containsKey(code))
                continue;
            JsonObject status = new JsonObject();
            status.addProperty("code", code);
            status.addProperty("name", ShopServer.str(e.getAsJsonObject(), "st_name"));
            status.addProperty("count", String.valueOf(statusCounts.get(code)[0]));
            status.addProperty("total", money(statusTotals.get(code), currency));
            statuses.add(status);
        }
        out.add("order_status_stats", statuses);

        if (first == null || last == null)
            first = last = LocalDate.now();
        long days = Math.max(1, ChronoUnit.DAYS.between(first, last) + 1);
        String groupBy = days <= 31 ? "day" : days <= 183 ? "week" : "month";
        double periods = groupBy.equals("day") ? days : groupBy.equals("week") ? Math.ceil(days / 7.0)
                : ChronoUnit.MONTHS.between(first.withDayOfMonth(1), last.withDayOfMonth(1)) + 1;
        JsonObject average = new JsonObject();
        average.addProperty("group_by", groupBy);
        average.addProperty("avg_sum_orders", money(sales / periods, currency));
        average.addProperty("avg_orders", String.format(Locale.US, "%.2f", orders.size() / periods));
        average.addProperty("avg_customers", String.format(Locale.US, "%.2f", customers / periods));
        average.addProperty("avg_cust_order", money(buyers.isEmpty() ? 0 : sales / buyers.size(), currency));
        average.addProperty("return_customers", String.valueOf(returningCustomers(buyers, last)));

        Map<String, double[]> points = new LinkedHashMap<>();
        orders.sort(Comparator.comparing(o -> ShopServer.str(o, "date_add")));
        for (JsonObject order : orders) {
            LocalDate day = orderDate(order);
            String label = groupBy.equals("day") ? day.format(DateTimeFormatter.ofPattern("MM/dd"))
                    : groupBy.equals("week") ? day.with(WeekFields.ISO.dayOfWeek(), 1).format(DateTimeFormatter.ofPattern("MM/dd"))
                    : day.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            double[] point = points.computeIfAbsent(label, l -> new double[2]);
            point[0]++;
            point[1] += order.get("total_paid").getAsDouble() / rate(order) * currencyRate(currency);
        }
        JsonArray pointList = new JsonArray();
        for (Map.Entry<String, double[]> e : points.entrySet()) {
            JsonObject point = new JsonObject();
            point.addProperty("label", e.getKey());
            point.addProperty("orders", String.valueOf((int) e.getValue()[0]));
            point.addProperty("sales", String.format(Locale.US, "%.2f", e.getValue()[1]));
            pointList.add(point);
        }
        JsonObject graphs = new JsonObject();
        graphs.add("average", average);
        graphs.add("points", pointList);
        out.add("data_graphs", graphs);
        out.addProperty("module_version", ShopServer.str(data, "module_version").replaceAll("\\D", ""));
    }

    /** Customers among `buyers` with more than one order up to `last`. */
    private int returningCustomers(Set<Integer> buyers, LocalDate last) {
        int returning = 0;
        for (int customer : buyers) {
            int count = 0;
            for (JsonElement e : data.getAsJsonArray("orders"))
                if (e.getAsJsonObject().get("id_customer").getAsInt() == customer && !orderDate(e.getAsJsonObject()).isAfter(last))
                    count++;
            if (count > 1)
                returning++;
        }
        return returning;
    }

    // ---- helpers ----

    /** Orders of the request's shop (all shops for -1) in from..to with its `statuses`. */
    private List<JsonObject> orders(ShopRequest r, String from, String to) {
        Set<String> statuses = new HashSet<>();
        String filter = r.get("statuses");
        if (!filter.isEmpty() && !filter.equals("-1"))
            for (String status : filter.split("\\|"))
                statuses.add(status.trim());
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject();
            if ((r.shopId() <= 0 || order.get("id_shop").getAsInt() == r.shopId())
                    && (statuses.isEmpty() || statuses.contains(ShopServer.str(order, "st_id")))
                    && inRange(orderDate(order), from, to))
                list.add(order);
        }
        return list;
    }

    private static boolean inRange(LocalDate day, String from, String to) {
        LocalDate start = parseDate(from);
        LocalDate end = parseDate(to);
        return (start == null || !day.isBefore(start)) && (end == null || !day.isAfter(end));
    }

    private static LocalDate parseDate(String text) {
        return text.trim().isEmpty() ? null : LocalDate.parse(text.trim(), APP_DATE);
    }

    private static LocalDate orderDate(JsonObject order) {
        return date(ShopServer.str(order, "date_add"));
    }

    /** The day of a "yyyy-MM-dd HH:mm:ss" date. */
    private static LocalDate date(String dateTime) {
        return LocalDate.parse(dateTime.substring(0, 10));
    }

    private JsonObject product(int id) {
        for (JsonElement e : data.getAsJsonArray("products"))
            if (e.getAsJsonObject().get("id_product").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    private static boolean inShop(JsonObject product, int shopId) {
        if (shopId <= 0 || !product.has("shops"))
            return true;
        for (JsonElement shop : array(product, "shops"))
            if (shop.getAsInt() == shopId)
                return true;
        return false;
    }

    private String shopName(int shopId) {
        for (JsonElement group : data.getAsJsonArray("store_groups"))
            for (JsonElement s : group.getAsJsonObject().getAsJsonArray("shops"))
                if (s.getAsJsonObject().get("id_shop").getAsInt() == shopId)
                    return ShopServer.str(s.getAsJsonObject(), "name");
        return "";
    }

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name) : new JsonArray();
    }

    /** The catalog name in the first language. */
    private static String name(JsonObject product) {
        JsonElement name = product.get("name");
        if (name != null && name.isJsonObject())
            return ShopServer.str(name.getAsJsonObject(), "1");
        return ShopServer.str(product, "product_name");
    }

    private static boolean contains(String text, String part) {
        return !part.trim().isEmpty() && text.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT));
    }

    private static <T> List<T> page(ShopRequest r, List<T> all) {
        int show = Math.max(1, toInt(r.get("show"), 25));
        int page = Math.max(1, toInt(r.get("page"), 1));
        int from = Math.min(all.size(), (page - 1) * show);
        return all.subList(from, Math.min(all.size(), from + show));
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The currency of `currency_code`, else the shop's default one. */
    private JsonObject currency(ShopRequest r) {
        JsonObject fallback = null;
        for (JsonElement e : data.getAsJsonArray("currencies")) {
            JsonObject currency = e.getAsJsonObject();
            if (ShopServer.str(currency, "code").equals(r.get("currency_code")))
                return currency;
            if (currency.get("is_default").getAsInt() == 1)
                fallback = currency;
        }
        return fallback;
    }

    /** Conversion rate of the order's currency against the default currency. */
    private double rate(JsonObject order) {
        for (JsonElement e : data.getAsJsonArray("currencies"))
            if (e.getAsJsonObject().get("id_currency").getAsInt() == order.get("id_currency").getAsInt())
                return currencyRate(e.getAsJsonObject());
        return 1;
    }

    private static double currencyRate(JsonObject currency) {
        return currency.get("conversion_rate").getAsDouble();
    }

    /** An amount in the default currency, converted and written with the currency's sign. */
    private static String money(double amount, JsonObject currency) {
        return ShopServer.str(currency, "sign") + String.format(Locale.US, "%.2f", amount * currencyRate(currency));
    }
}
