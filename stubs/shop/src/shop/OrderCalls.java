/*
 * Stand-in of the shop's connector module for this project's tests and runs: the calls of the
 * orders, customers and abandoned carts screens (lists with filters, search, sort and paging,
 * details, status changes, tracking numbers, the pickup list and the order PDF), answered from
 * and written to the shop data ShopServer keeps. Keys: see the table at the top of ShopServer.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OrderCalls {

    private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter SHOP_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ShopServer shop;
    private final JsonObject data;

    private OrderCalls(ShopServer shop) {
        this.shop = shop;
        this.data = shop.data;
    }

    static void register(ShopServer shop, Map<String, ShopServer.Call> calls) {
        OrderCalls c = new OrderCalls(shop);
        calls.put("get_orders", c::orders);
        calls.put("get_orders_info", c::orderInfo);
        calls.put("get_order_product_list_pickup", c::pickupList);
        calls.put("set_order_action", c::orderAction);
        calls.put("get_order_pdf", c::orderPdf);
        calls.put("get_customers", c::customers);
        calls.put("get_customers_info", c::customerInfo);
        calls.put("get_abandoned_carts_list", c::carts);
        calls.put("get_abandoned_cart_details", c::cartDetails);
    }

    // ---- orders ----

    /**
     * Orders of the shop in orders_from..orders_to with the given statuses ("a|b"); search_order_id
     * is an order id or reference, or part of the customer's e-mail or name. page 0 (the app's
     * refresh after a push) starts at the first order like page 1.
     */
    private void orders(ShopRequest r, JsonObject out) {
        Set<String> statuses = codes(r.get("statuses"));
        String search = r.get("search_order_id").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject();
            if (inShop(order, r) && (statuses.isEmpty() || statuses.contains(str(order, "st_id")))
                    && inRange(str(order, "date_add"), r.get("orders_from"), r.get("orders_to"))
                    && (search.isEmpty() || orderMatches(order, search)))
                found.add(order);
        }
        Comparator<JsonObject> sort;
        switch (r.get("sort_by")) {
            case "name": sort = Comparator.comparing(o -> customerName(o).toLowerCase(Locale.ROOT)); break;
            case "total": sort = Comparator.comparingDouble(this::defaultTotal); break;
            case "qty": sort = Comparator.comparingInt(OrderCalls::productCount); break;
            default: sort = Comparator.comparingInt(o -> o.get("id_order").getAsInt());
        }
        found.sort(r.get("order_by").equals("asc") ? sort : sort.reversed());

        double total = 0;
        for (JsonObject order : found)
            total += defaultTotal(order);
        JsonArray rows = new JsonArray();
        for (JsonObject order : page(r, found))
            rows.add(orderRow(order));
        out.addProperty("orders_count", String.valueOf(found.size()));
        out.addProperty("orders_total", money(total, defaultCurrency()));
        out.add("orders", rows);
    }

    private boolean orderMatches(JsonObject order, String search) {
        JsonObject customer = customer(order.get("id_customer").getAsInt());
        return str(order, "id_order").equals(search) || str(order, "reference").toLowerCase(Locale.ROOT).equals(search)
                || (customer != null && (str(customer, "email").toLowerCase(Locale.ROOT).contains(search)
                || customerName(order).toLowerCase(Locale.ROOT).contains(search)));
    }

    private JsonObject orderRow(JsonObject order) {
        JsonObject customer = customer(order.get("id_customer").getAsInt());
        JsonObject row = new JsonObject();
        row.addProperty("id_order", str(order, "id_order"));
        row.addProperty("order_number", str(order, "reference"));
        row.addProperty("customer", customerName(order));
        if (customer != null) {
            row.addProperty("firstname", str(customer, "firstname"));
            row.addProperty("lastname", str(customer, "lastname"));
            row.addProperty("customer_email", str(customer, "email"));
        }
        row.addProperty("total_paid", money(number(order, "total_paid"), currencyOf(order)));
        row.addProperty("ord_status", statusName(str(order, "st_id")));
        row.addProperty("status_code", str(order, "st_id"));
        row.addProperty("date_add", str(order, "date_add"));
        row.addProperty("count_prods", String.valueOf(productCount(order)));
        row.addProperty("shop_name", shopName(order.get("id_shop").getAsInt()));
        return row;
    }

    /**
     * The order with its products (page of show), tracking numbers, addresses and status history;
     * only_items=1 answers the products page alone.
     */
    private void orderInfo(ShopRequest r, JsonObject out) {
        JsonObject order = findOrder(r.get("order_id"));
        if (order == null) {
            notFound(r, out);
            out.add("order_info", new JsonObject());
            return;
        }
        JsonArray lines = array(order, "products");
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement e : lines)
            products.add(orderProduct(r, order, e.getAsJsonObject()));
        out.addProperty("o_products_count", String.valueOf(lines.size()));
        JsonArray page = new JsonArray();
        for (JsonObject product : page(r, products))
            page.add(product);
        out.add("order_products", page);
        if (r.get("only_items").equals("1"))
            return;

        JsonObject currency = currencyOf(order);
        JsonObject customer = customer(order.get("id_customer").getAsInt());
        JsonObject delivery = address(customer, order.get("id_address_delivery").getAsInt());
        JsonObject invoice = address(customer, order.get("id_address_invoice").getAsInt());
        JsonObject info = new JsonObject();
        info.addProperty("id_order", str(order, "id_order"));
        info.addProperty("order_number", str(order, "reference"));
        info.addProperty("status", statusName(str(order, "st_id")));
        info.addProperty("status_code", str(order, "st_id"));
        info.addProperty("date_add", str(order, "date_add"));
        info.addProperty("total_paid", money(number(order, "total_paid"), currency));
        info.addProperty("id_customer", order.get("id_customer").getAsInt());
        info.addProperty("customer", customerName(order));
        if (customer != null)
            info.addProperty("email", str(customer, "email"));
        if (delivery != null)
            info.addProperty("phone", str(delivery, "phone").isEmpty() ? str(delivery, "phone_mobile") : str(delivery, "phone"));
        info.addProperty("payment_method", str(order, "payment"));
        info.addProperty("shipping_method", carrierName(order.get("id_carrier").getAsInt()));
        info.addProperty("total_products", money(number(order, "total_products"), currency));
        info.addProperty("total_shipping", money(number(order, "total_shipping"), currency));
        double discounts = number(order, "total_products") + number(order, "total_shipping") - number(order, "total_paid");
        if (discounts > 0.004)
            info.addProperty("total_discounts", money(discounts, currency));
        info.add("billing_address", addressRow(invoice));
        info.add("shipping_address", addressRow(delivery));
        info.addProperty("customer_note", str(order, "customer_note"));
        JsonArray comments = new JsonArray();
        for (JsonElement e : array(order, "history")) {
            JsonObject h = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            c.addProperty("status", statusName(str(h, "st_id")));
            c.addProperty("order_status_id", str(h, "st_id"));
            c.addProperty("date_added", str(h, "date_add"));
            c.addProperty("notify", h.get("notify").getAsInt());
            c.addProperty("comment", str(h, "comment"));
            comments.add(c);
        }
        info.add("admin_comments", comments);
        out.add("order_info", info);

        JsonArray tracking = new JsonArray();
        for (JsonElement e : array(order, "tracking")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("tracking_number", str(t, "tracking_number"));
            row.addProperty("weight", str(t, "weight"));
            row.addProperty("carrier_name", carrierName(t.get("id_carrier").getAsInt()));
            row.addProperty("date_add", str(t, "date_add"));
            String url = carrierUrl(t.get("id_carrier").getAsInt());
            if (!url.isEmpty())
                row.addProperty("track_url", url.replace("@", str(t, "tracking_number")));
            tracking.add(row);
        }
        out.add("order_tracking", tracking);
        JsonArray actions = new JsonArray();
        actions.add("change_status");
        actions.add("update_track_number");
        out.add("actions", actions);
        out.addProperty("pdf_invoice", "1");
    }

    /** The order's products to pick up, each with the quantity ordered and its barcodes. */
    private void pickupList(ShopRequest r, JsonObject out) {
        JsonObject order = findOrder(r.get("order_id"));
        if (order == null) {
            notFound(r, out);
            return;
        }
        JsonArray products = new JsonArray();
        for (JsonElement e : array(order, "products"))
            products.add(orderProduct(r, order, e.getAsJsonObject()));
        out.addProperty("o_products_count", String.valueOf(products.size()));
        out.add("order_products", products);
    }

    private JsonObject orderProduct(ShopRequest r, JsonObject order, JsonObject line) {
        JsonObject product = product(line.get("product_id").getAsInt());
        JsonObject currency = currencyOf(order);
        JsonObject row = new JsonObject();
        row.addProperty("order_id", str(order, "id_order"));
        row.addProperty("product_id", line.get("product_id").getAsLong());
        row.addProperty("product_name", str(line, "product_name"));
        row.addProperty("product_quantity", str(line, "product_quantity"));
        row.addProperty("quantity", str(line, "product_quantity"));
        row.addProperty("price", money(number(line, "price") * number(line, "product_quantity"), currency));
        row.addProperty("current_price", product == null ? "" : money(taxed(product, line.get("product_attribute_id").getAsInt()) * rate(currency), currency));
        row.addProperty("sku", str(line, "sku"));
        row.addProperty("model", str(line, "sku"));
        row.addProperty("ean13", str(line, "ean13"));
        row.addProperty("upc", str(line, "upc"));
        if (product != null) {
            if (!str(product, "isbn").isEmpty())
                row.addProperty("isbn", str(product, "isbn"));
            addStatus(product, row);
            addImage(r, product, row);
        }
        row.addProperty("shop_name", shopName(order.get("id_shop").getAsInt()));
        return row;
    }

    /**
     * change_status (new_status, notify_customer, change_order_status_comment) adds the status to
     * the history; update_track_number (tracking_number, is_mail) replaces the number of the
     * order's latest tracking entry, or adds one; del_track removes the entry with tracking_number.
     */
    private void orderAction(ShopRequest r, JsonObject out) {
        JsonObject order = findOrder(r.get("order_id"));
        if (order == null) {
            out.addProperty("error", "Order #" + r.get("order_id") + " was not found");
            return;
        }
        String now = LocalDateTime.now().format(SHOP_DATE);
        switch (r.get("action")) {
            case "change_status": {
                String status = r.get("new_status");
                if (statusName(status).isEmpty()) {
                    out.addProperty("error", "Unknown order status " + status);
                    return;
                }
                order.addProperty("st_id", status);
                JsonObject h = new JsonObject();
                h.addProperty("st_id", status);
                h.addProperty("date_add", now);
                h.addProperty("comment", r.get("change_order_status_comment"));
                // In this stub, notify_customer is only stored as 0 or 1 in the history entry; no
                // message goes out to the customer.
                h.addProperty("notify", r.get("notify_customer").equals("1") ? 1 : 0);
                array(order, "history").add(h);
                out.addProperty("success", "true");
                break;
            }
            case "update_track_number": {
                String number = r.get("tracking_number").trim();
                if (number.isEmpty()) {
                    out.addProperty("error", "The tracking number is empty");
                    return;
                }
                JsonArray tracking = array(order, "tracking");
                if (tracking.size() > 0) {
                    tracking.get(tracking.size() - 1).getAsJsonObject().addProperty("tracking_number", number);
                } else {
                    JsonObject t = new JsonObject();
                    t.addProperty("tracking_number", number);
                    t.addProperty("id_carrier", order.get("id_carrier").getAsInt());
                    t.addProperty("weight", "");
                    t.addProperty("date_add", now);
                    tracking.add(t);
                    order.add("tracking", tracking);
                }
                // With is_mail=1 this stub only adds a history entry marked as notified that says
                // the number was sent; it sends no e-mail.
                if (r.get("is_mail").equals("1")) {
                    JsonObject h = new JsonObject();
                    h.addProperty("st_id", str(order, "st_id"));
                    h.addProperty("date_add", now);
                    h.addProperty("comment", "Tracking number " + number + " sent to the customer");
                    h.addProperty("notify", 1);
                    array(order, "history").add(h);
                }
                out.addProperty("success", "true");
                break;
            }
            case "del_track": {
                Iterator<JsonElement> it = array(order, "tracking").iterator();
                while (it.hasNext()) {
                    if (str(it.next().getAsJsonObject(), "tracking_number").equals(r.get("tracking_number"))) {
                        it.remove();
                        out.addProperty("success", "true");
                        return;
                    }
                }
                out.addProperty("error", "Tracking number " + r.get("tracking_number") + " was not found");
                break;
            }
            default:
                out.addProperty("error", "Unknown action " + r.get("action"));
        }
    }

    /** The order as a one-page PDF: header, customer, products and totals. */
    private void orderPdf(ShopRequest r, JsonObject out) {
        JsonObject order = findOrder(r.get("order_id"));
        if (order == null) {
            out.addProperty("error", "Order #" + r.get("order_id") + " was not found");
            return;
        }
        JsonObject currency = currencyOf(order);
        List<String> lines = new ArrayList<>();
        lines.add(str(data, "title") + " - " + shopName(order.get("id_shop").getAsInt()));
        lines.add("Order #" + str(order, "id_order") + " (" + str(order, "reference") + ")  " + str(order, "date_add"));
        lines.add("Customer: " + customerName(order));
        lines.add("Status: " + statusName(str(order, "st_id")));
        lines.add("");
        for (JsonElement e : array(order, "products")) {
            JsonObject line = e.getAsJsonObject();
            lines.add(str(line, "product_quantity") + " x " + str(line, "product_name") + " (" + str(line, "sku") + ")  "
                    + money(number(line, "price"), currency));
        }
        lines.add("");
        lines.add("Products: " + money(number(order, "total_products"), currency));
        lines.add("Shipping: " + money(number(order, "total_shipping"), currency));
        lines.add("Total paid: " + money(number(order, "total_paid"), currency));
        // The PDF comes from pdf below: a bare page of plain text lines with no invoice layout,
        // logo or tax breakdown.
        throw new ShopServer.RawAnswer("application/pdf", pdf(lines));
    }

    // ---- customers ----

    /**
     * Customers of the shop registered in customers_from..customers_to; search_val is part of the
     * id, name or e-mail; cust_with_orders=1 keeps those with orders (in statuses, when given).
     */
    private void customers(ShopRequest r, JsonObject out) {
        Set<String> statuses = codes(r.get("statuses"));
        String search = r.get("search_val").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            int orders = customerOrders(c.get("id_customer").getAsInt(), statuses).size();
            String name = (str(c, "firstname") + " " + str(c, "lastname")).toLowerCase(Locale.ROOT);
            if (inShop(c, r) && inRange(str(c, "date_add"), r.get("customers_from"), r.get("customers_to"))
                    && (!r.get("cust_with_orders").equals("1") || orders > 0)
                    && (search.isEmpty() || str(c, "id_customer").equals(search) || name.contains(search)
                    || str(c, "email").toLowerCase(Locale.ROOT).contains(search))) {
                JsonObject row = new JsonObject();
                row.addProperty("id_customer", str(c, "id_customer"));
                row.addProperty("firstname", str(c, "firstname"));
                row.addProperty("lastname", str(c, "lastname"));
                row.addProperty("full_name", str(c, "firstname") + " " + str(c, "lastname"));
                row.addProperty("email", str(c, "email"));
                row.addProperty("date_add", str(c, "date_add"));
                row.addProperty("total_orders", String.valueOf(orders));
                found.add(row);
            }
        }
        Comparator<JsonObject> sort;
        switch (r.get("sort_by")) {
            case "name": sort = Comparator.comparing(c -> str(c, "full_name").toLowerCase(Locale.ROOT)); break;
            case "qty": sort = Comparator.comparingInt(c -> c.get("total_orders").getAsInt()); break;
            default: sort = Comparator.comparingInt(c -> c.get("id_customer").getAsInt());
        }
        found.sort(r.get("order_by").equals("asc") ? sort : sort.reversed());
        JsonArray rows = new JsonArray();
        for (JsonObject row : page(r, found))
            rows.add(row);
        out.addProperty("customers_count", String.valueOf(found.size()));
        out.add("customers", rows);
    }

    /**
     * A customer (user_id, or the e-mail of a guest with user_id -1): profile, sum of the orders,
     * a page of the orders (newest first) and the addresses; only_items=1 leaves out the sum and
     * the addresses.
     */
    private void customerInfo(ShopRequest r, JsonObject out) {
        JsonObject customer = null;
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "id_customer").equals(r.get("user_id"))
                    || (r.get("user_id").equals("-1") && str(c, "email").equalsIgnoreCase(r.get("email"))))
                customer = c;
        }
        JsonObject user = new JsonObject();
        out.add("user_info", user);
        if (customer == null) {
            out.addProperty("error", "Customer " + r.get("user_id") + " was not found");
            out.addProperty("c_orders_count", 0);
            out.add("customer_orders", new JsonArray());
            return;
        }
        for (String key : new String[]{"firstname", "lastname", "email", "date_add"})
            user.addProperty(key, str(customer, key));
        List<JsonObject> orders = customerOrders(customer.get("id_customer").getAsInt(), new HashSet<>());
        orders.sort(Comparator.comparingInt((JsonObject o) -> o.get("id_order").getAsInt()).reversed());
        JsonArray rows = new JsonArray();
        for (JsonObject order : page(r, orders))
            rows.add(orderRow(order));
        out.add("customer_orders", rows);
        out.addProperty("c_orders_count", orders.size());
        if (r.get("only_items").equals("1"))
            return;
        double sum = 0;
        for (JsonObject order : orders)
            sum += defaultTotal(order);
        out.addProperty("sum_ords", money(sum, defaultCurrency()));
        JsonArray addresses = new JsonArray();
        for (JsonElement e : array(customer, "addresses"))
            addresses.add(addressRow(e.getAsJsonObject()));
        out.add("addresses", addresses);
    }

    // ---- abandoned carts ----

    /**
     * Carts of the shop created in carts_from..carts_to; search_carts is the cart id or part of the
     * customer's name or e-mail. The total is in the default currency.
     */
    private void carts(ShopRequest r, JsonObject out) {
        String search = r.get("search_carts").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("carts")) {
            JsonObject cart = e.getAsJsonObject();
            JsonObject row = cartRow(cart);
            if (inShop(cart, r) && inRange(str(cart, "date_add"), r.get("carts_from"), r.get("carts_to"))
                    && (search.isEmpty() || str(cart, "id_cart").equals(search)
                    || str(row, "customer").toLowerCase(Locale.ROOT).contains(search)
                    || str(row, "email").toLowerCase(Locale.ROOT).contains(search)))
                found.add(cart);
        }
        Comparator<JsonObject> sort;
        switch (r.get("sort_by")) {
            case "name": sort = Comparator.comparing(c -> str(cartRow(c), "customer").toLowerCase(Locale.ROOT)); break;
            case "total": sort = Comparator.comparingDouble(c -> cartTotal(c) / rate(currency(c.get("id_currency").getAsInt()))); break;
            case "qty": sort = Comparator.comparingInt(OrderCalls::cartQuantity); break;
            default: sort = Comparator.comparingInt(c -> c.get("id_cart").getAsInt());
        }
        found.sort(r.get("order_by").equals("asc") ? sort : sort.reversed());
        double total = 0;
        for (JsonObject cart : found)
            total += cartTotal(cart) / rate(currency(cart.get("id_currency").getAsInt()));
        JsonArray rows = new JsonArray();
        for (JsonObject cart : page(r, found))
            rows.add(cartRow(cart));
        out.addProperty("abandoned_carts_count", String.valueOf(found.size()));
        out.addProperty("abandoned_carts_total", money(total, defaultCurrency()));
        out.add("abandoned_carts", rows);
    }

    private void cartDetails(ShopRequest r, JsonObject out) {
        JsonObject cart = null;
        for (JsonElement e : data.getAsJsonArray("carts"))
            if (str(e.getAsJsonObject(), "id_cart").equals(r.get("cart_id").trim()))
                cart = e.getAsJsonObject();
        if (cart == null) {
            out.addProperty("error", "Cart #" + r.get("cart_id") + " was not found");
            out.add("cart_products", new JsonArray());
            return;
        }
        JsonObject info = cartRow(cart);
        info.addProperty("id_customer", cart.get("id_customer").getAsInt());
        out.add("cart_info", info);
        JsonObject currency = currency(cart.get("id_currency").getAsInt());
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement e : array(cart, "products")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject product = product(line.get("product_id").getAsInt());
            if (product == null)
                continue;
            int attribute = line.get("product_attribute_id").getAsInt();
            JsonObject combination = combination(product, attribute);
            JsonObject row = new JsonObject();
            row.addProperty("product_id", line.get("product_id").getAsLong());
            row.addProperty("product_name", productName(product, combination));
            row.addProperty("quantity", str(line, "quantity"));
            row.addProperty("sku", combination != null ? str(combination, "reference") : str(product, "reference"));
            row.addProperty("ean13", combination != null ? str(combination, "ean13") : str(product, "ean13"));
            row.addProperty("upc", str(product, "upc"));
            row.addProperty("price", money(taxed(product, attribute) * rate(currency), currency));
            row.addProperty("wholesale_price", money(number(product, "wholesale_price") * rate(currency), currency));
            row.addProperty("shop_name", shopName(cart.get("id_shop").getAsInt()));
            addStatus(product, row);
            addImage(r, product, row);
            products.add(row);
        }
        JsonArray rows = new JsonArray();
        for (JsonObject row : page(r, products))
            rows.add(row);
        out.add("cart_products", rows);
        out.addProperty("cart_products_count", products.size());
    }

    private JsonObject cartRow(JsonObject cart) {
        JsonObject customer = customer(cart.get("id_customer").getAsInt());
        JsonObject row = new JsonObject();
        row.addProperty("id_cart", str(cart, "id_cart"));
        row.addProperty("date_add", str(cart, "date_add"));
        row.addProperty("cart_total", money(cartTotal(cart), currency(cart.get("id_currency").getAsInt())));
        row.addProperty("cart_count_products", String.valueOf(cartQuantity(cart)));
        row.addProperty("shop_name", shopName(cart.get("id_shop").getAsInt()));
        row.addProperty("carrier_name", carrierName(cart.get("id_carrier").getAsInt()));
        if (customer != null) {
            row.addProperty("customer", str(customer, "firstname") + " " + str(customer, "lastname"));
            row.addProperty("firstname", str(customer, "firstname"));
            row.addProperty("lastname", str(customer, "lastname"));
            row.addProperty("email", str(customer, "email"));
            row.addProperty("account_registered", str(customer, "date_add"));
            JsonArray addresses = array(customer, "addresses");
            if (addresses.size() > 0) {
                JsonObject address = addresses.get(0).getAsJsonObject();
                String phone = str(address, "phone").isEmpty() ? str(address, "phone_mobile") : str(address, "phone");
                if (!phone.isEmpty())
                    row.addProperty("phone", phone);
            }
        } else {
            row.addProperty("customer", "Guest");
        }
        return row;
    }

    /** Sum of the cart's lines at the tax-included price, in the cart's currency. */
    private double cartTotal(JsonObject cart) {
        double total = 0;
        for (JsonElement e : array(cart, "products")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject product = product(line.get("product_id").getAsInt());
            if (product != null)
                total += taxed(product, line.get("product_attribute_id").getAsInt()) * line.get("quantity").getAsInt();
        }
        return total * rate(currency(cart.get("id_currency").getAsInt()));
    }

    private static int cartQuantity(JsonObject cart) {
        int count = 0;
        for (JsonElement e : array(cart, "products"))
            count += e.getAsJsonObject().get("quantity").getAsInt();
        return count;
    }

    // ---- helpers ----

    /** An unknown order: the error, and the keys the app always reads, empty. */
    private static void notFound(ShopRequest r, JsonObject out) {
        out.addProperty("error", "Order #" + r.get("order_id") + " was not found");
        out.addProperty("o_products_count", "0");
        out.add("order_products", new JsonArray());
    }

    private JsonObject findOrder(String id) {
        for (JsonElement e : data.getAsJsonArray("orders"))
            if (str(e.getAsJsonObject(), "id_order").equals(id.trim()))
                return e.getAsJsonObject();
        return null;
    }

    private List<JsonObject> customerOrders(int customerId, Set<String> statuses) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject();
            if (order.get("id_customer").getAsInt() == customerId
                    && (statuses.isEmpty() || statuses.contains(str(order, "st_id"))))
                list.add(order);
        }
        return list;
    }

    private JsonObject customer(int id) {
        for (JsonElement e : data.getAsJsonArray("customers"))
            if (e.getAsJsonObject().get("id_customer").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    private String customerName(JsonObject order) {
        JsonObject customer = customer(order.get("id_customer").getAsInt());
        return customer == null ? "Guest" : str(customer, "firstname") + " " + str(customer, "lastname");
    }

    private static JsonObject address(JsonObject customer, int id) {
        if (customer == null)
            return null;
        for (JsonElement e : array(customer, "addresses"))
            if (e.getAsJsonObject().get("id_address").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    /** An address with the keys the app shows, empty ones left out. */
    private static JsonObject addressRow(JsonObject address) {
        JsonObject row = new JsonObject();
        if (address == null)
            return row;
        String[][] keys = {{"alias", "alias"}, {"first_name", "firstname"}, {"last_name", "lastname"}, {"company", "company"},
                {"address1", "address1"}, {"address2", "address2"}, {"postcode", "postcode"}, {"city", "city"}, {"state", "state"},
                {"country", "country"}, {"phone", "phone"}, {"phone_mobile", "phone_mobile"}, {"other", "other"}};
        for (String[] key : keys)
            if (!str(address, key[1]).isEmpty())
                row.addProperty(key[0], str(address, key[1]));
        return row;
    }

    private static int productCount(JsonObject order) {
        int count = 0;
        for (JsonElement e : array(order, "products"))
            count += e.getAsJsonObject().get("product_quantity").getAsInt();
        return count;
    }

    private JsonObject product(int id) {
        for (JsonElement e : data.getAsJsonArray("products"))
            if (e.getAsJsonObject().get("id_product").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject combination(JsonObject product, int attributeId) {
        for (JsonElement e : array(product, "combinations"))
            if (e.getAsJsonObject().get("id_product_attribute").getAsInt() == attributeId)
                return e.getAsJsonObject();
        return null;
    }

    private static String productName(JsonObject product, JsonObject combination) {
        String name = product.get("name").isJsonObject() ? str(product.getAsJsonObject("name"), "1") : str(product, "name");
        if (combination == null)
            return name;
        StringBuilder sb = new StringBuilder(name);
        for (JsonElement a : array(combination, "attributes"))
            sb.append(sb.length() == name.length() ? " - " : ", ").append(str(a.getAsJsonObject(), "group"))
                    .append(": ").append(str(a.getAsJsonObject(), "name"));
        return sb.toString();
    }

    /** Unit price with the combination's impact and the tax rate of the product's tax group, in the default currency. */
    private double taxed(JsonObject product, int attributeId) {
        JsonObject combination = combination(product, attributeId);
        double price = number(product, "price") + (combination == null ? 0 : number(combination, "price_impact"));
        double tax = 0;
        for (JsonElement e : data.getAsJsonArray("tax_rules_groups")) {
            JsonObject group = e.getAsJsonObject();
            // This stub takes the tax rate from the first percentage written in the group's name,
            // such as 20 from a name containing "20%", so a group whose name holds no percentage
            // counts as untaxed, and no address or country is looked at.
            Matcher m = Pattern.compile("([0-9.]+)%").matcher(str(group, "name"));
            if (group.get("id_tax_rules_group").getAsInt() == product.get("id_tax_rules_group").getAsInt() && m.find())
                tax = Double.parseDouble(m.group(1)) / 100;
        }
        return price * (1 + tax);
    }

    private void addStatus(JsonObject product, JsonObject row) {
        boolean active = str(product, "active").equals("1");
        row.addProperty("status_code", active ? "1" : "0");
        row.addProperty("status_title", active ? "Enabled" : "Disabled");
        row.addProperty("stock_title", product.get("quantity").getAsInt() > 0 ? "In stock" : "Out of stock");
    }

    private void addImage(ShopRequest r, JsonObject product, JsonObject row) {
        JsonArray images = array(product, "images");
        if (r.has("without_thumbnails") || images.size() == 0)
            return;
        JsonObject image = images.get(0).getAsJsonObject();
        for (JsonElement e : images)
            if (e.getAsJsonObject().get("cover").getAsInt() == 1)
                image = e.getAsJsonObject();
        row.addProperty("product_image", "http://127.0.0.1:" + shop.port() + "/img/p/" + image.get("id_image").getAsInt() + ".jpg");
    }

    private String statusName(String code) {
        for (JsonElement e : data.getAsJsonArray("order_statuses"))
            if (str(e.getAsJsonObject(), "st_id").equals(code))
                return str(e.getAsJsonObject(), "st_name");
        return "";
    }

    private String carrierName(int id) {
        for (JsonElement e : data.getAsJsonArray("carriers"))
            if (e.getAsJsonObject().get("id_carrier").getAsInt() == id)
                return str(e.getAsJsonObject(), "name");
        return "";
    }

    private String carrierUrl(int id) {
        for (JsonElement e : data.getAsJsonArray("carriers"))
            if (e.getAsJsonObject().get("id_carrier").getAsInt() == id)
                return str(e.getAsJsonObject(), "url");
        return "";
    }

    private String shopName(int id) {
        for (JsonElement group : data.getAsJsonArray("store_groups"))
            for (JsonElement s : group.getAsJsonObject().getAsJsonArray("shops"))
                if (s.getAsJsonObject().get("id_shop").getAsInt() == id)
                    return str(s.getAsJsonObject(), "name");
        return "";
    }

    private static boolean inShop(JsonObject item, ShopRequest r) {
        return r.shopId() <= 0 || item.get("id_shop").getAsInt() == r.shopId();
    }

    private JsonObject currency(int id) {
        for (JsonElement e : data.getAsJsonArray("currencies"))
            if (e.getAsJsonObject().get("id_currency").getAsInt() == id)
                return e.getAsJsonObject();
        return defaultCurrency();
    }

    private JsonObject currencyOf(JsonObject order) {
        return currency(order.get("id_currency").getAsInt());
    }

    private JsonObject defaultCurrency() {
        for (JsonElement e : data.getAsJsonArray("currencies"))
            if (e.getAsJsonObject().get("is_default").getAsInt() == 1)
                return e.getAsJsonObject();
        return data.getAsJsonArray("currencies").get(0).getAsJsonObject();
    }

    private static double rate(JsonObject currency) {
        return currency.get("conversion_rate").getAsDouble();
    }

    /** The order's total paid converted to the default currency. */
    private double defaultTotal(JsonObject order) {
        return number(order, "total_paid") / rate(currencyOf(order));
    }

    private static String money(double amount, JsonObject currency) {
        return str(currency, "sign") + String.format(Locale.US, "%.2f", amount);
    }

    private static Set<String> codes(String list) {
        Set<String> codes = new HashSet<>();
        if (!list.trim().isEmpty() && !list.trim().equals("-1"))
            for (String code : list.split("\\|"))
                codes.add(code.trim());
        return codes;
    }

    /** A "yyyy-MM-dd HH:mm:ss" date within from..to, each MM/dd/yyyy or yyyy-MM-dd or empty. */
    private static boolean inRange(String dateTime, String from, String to) {
        LocalDate day = LocalDate.parse(dateTime.substring(0, 10));
        LocalDate start = parseDate(from);
        LocalDate end = parseDate(to);
        return (start == null || !day.isBefore(start)) && (end == null || !day.isAfter(end));
    }

    private static LocalDate parseDate(String text) {
        text = text.trim();
        if (text.isEmpty())
            return null;
        return text.contains("/") ? LocalDate.parse(text, APP_DATE) : LocalDate.parse(text.substring(0, 10));
    }

    /** page 0 or 1 is the first page of show entries. */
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

    private static double number(JsonObject object, String name) {
        String value = str(object, name);
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    private static JsonArray array(JsonObject object, String name) {
        if (!object.has(name) || !object.get(name).isJsonArray())
            object.add(name, new JsonArray());
        return object.getAsJsonArray(name);
    }

    private static String str(JsonObject object, String name) {
        return ShopServer.str(object, name);
    }

    /** A one-page PDF with the lines in Helvetica, top to bottom. */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL\n");
        for (String line : lines) {
            String ascii = line.replace("€", "EUR ").replace("£", "GBP ").replaceAll("[^\\x20-\\x7E]", "?");
            text.append('(').append(ascii.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        byte[] bytes = pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }
}
