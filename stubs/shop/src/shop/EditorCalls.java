/*
 * Stand-in of the shop's connector module for this project's tests and runs: the product editor's
 * calls (the product with the shop's lists for the edit form, saving and adding a product, image
 * uploads, customer search for specific prices, and the product's combinations), answered from
 * and written to the shop data ShopServer keeps. Keys: see the table at the top of ShopServer.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the product editor's calls: it builds the edit form's product and the shop's lists, and
 * writes edited or new products, images, specific prices and combinations straight into
 * ShopServer's shared data. Its only state of its own is an image id counter, seeded from the
 * largest image id found in the data. Any call given a product id that matches no product throws
 * ShopServer.ShopError with "product_not_found".
 */
final class EditorCalls {

    private static final String[] PRIORITIES = {"id_customer", "id_shop", "id_currency", "id_country", "id_group"};

    private final ShopServer shop;
    private final JsonObject data;

    /** The last image id given; an id is never given twice, also after the newest image is deleted. */
    private int lastImageId;

    private EditorCalls(ShopServer shop) {
        this.shop = shop;
        this.data = shop.data;
        for (JsonElement product : data.getAsJsonArray("products"))
            lastImageId = Math.max(lastImageId, nextId(array(product.getAsJsonObject(), "images"), "id_image") - 1);
    }

    static void register(ShopServer shop, Map<String, ShopServer.Call> calls) {
        EditorCalls c = new EditorCalls(shop);
        calls.put("get_product_to_edit", c::productToEdit);
        calls.put("get_data_for_new_product", (r, out) -> c.editLists(out));
        calls.put("update_product", c::updateProduct);
        calls.put("add_product", c::addProduct);
        calls.put("find_customer", c::findCustomer);
        calls.put("get_product_combinations", c::combinations);
        calls.put("update_product_combinations", c::updateCombinations);
        calls.put("delete_product_combinations", c::deleteCombinations);
        calls.put("get_attribute_groups", (r, out) -> out.add("attribute_groups", c.data.getAsJsonArray("attribute_groups").deepCopy()));
        calls.put("generate_product_combinations", c::generateCombinations);
    }

    // ---- loading ----

    private void productToEdit(ShopRequest r, JsonObject out) {
        JsonObject p = product(r.get("product_id"));
        int shopId = r.shopId();
        boolean inShop = shopId <= 0;
        for (JsonElement id : array(p, "shops"))
            inShop |= id.getAsInt() == shopId;
        if (!inShop) {
            out.addProperty("0", "product_not_assigned_to_shop");
            return;
        }
        JsonObject product = new JsonObject();
        product.addProperty("id_product", p.get("id_product").getAsLong());
        for (String key : new String[]{"name", "description", "description_short"})
            product.add(key, p.get(key).deepCopy());
        product.addProperty("status", ShopServer.str(p, "active"));
        product.addProperty("reference", ShopServer.str(p, "reference"));
        product.addProperty("ean", ShopServer.str(p, "ean13"));
        product.addProperty("upc", ShopServer.str(p, "upc"));
        product.addProperty("isbn", ShopServer.str(p, "isbn"));
        product.addProperty("price_tax_excluded", ShopServer.str(p, "price"));
        product.addProperty("id_tax_rules_group", ShopServer.str(p, "id_tax_rules_group"));
        product.addProperty("quantity", ShopServer.str(p, "quantity"));
        product.addProperty("cost_price", ShopServer.str(p, "wholesale_price"));
        product.addProperty("id_manufacturer", ShopServer.str(p, "id_manufacturer"));
        product.addProperty("minimum_quantity", ShopServer.str(p, "minimum_quantity"));
        product.addProperty("has_combinations", array(p, "combinations").size() > 0 ? "1" : "0");
        JsonArray priorities = new JsonArray();
        for (String priority : p.has("priority") ? ShopServer.str(p, "priority").split(";") : PRIORITIES)
            priorities.add(priority);
        product.add("priority_management", priorities);
        JsonArray prices = new JsonArray();
        for (JsonElement e : array(p, "specific_prices"))
            prices.add(specificPriceOut(e.getAsJsonObject()));
        product.add("specific_price", prices);
        JsonObject seo = new JsonObject();
        seo.add("meta_title", langValues(p, "meta_title"));
        seo.add("meta_description", langValues(p, "meta_description"));
        seo.add("friendly_url", langValues(p, "link_rewrite"));
        product.add("seo", seo);
        JsonObject availability = new JsonObject();
        availability.add("in_stock", langValues(p, "available_now"));
        availability.add("out_of_stock", langValues(p, "available_later"));
        availability.addProperty("availability_date", p.has("available_date") ? p.get("available_date").getAsLong() : 0);
        availability.addProperty("available_for_order", p.has("out_of_stock") ? ShopServer.str(p, "out_of_stock") : "2");
        product.add("availability_preferences", availability);
        JsonArray images = array(p, "images");
        for (JsonElement e : images)
            if (e.getAsJsonObject().get("cover").getAsInt() == 1)
                product.addProperty("main_image", imageUrl(e.getAsJsonObject()));
        out.add("product", product);
        JsonArray imageList = new JsonArray();
        for (JsonElement e : images) {
            JsonObject image = new JsonObject();
            image.addProperty("id_image", ShopServer.str(e.getAsJsonObject(), "id_image"));
            image.addProperty("image_url", imageUrl(e.getAsJsonObject()));
            imageList.add(image);
        }
        out.add("images", imageList);
        editLists(out);
    }

    /** The shop's lists and limits the edit form needs, for a product or a new one. */
    private void editLists(JsonObject out) {
        int shops = 0;
        for (JsonElement group : data.getAsJsonArray("store_groups"))
            shops += group.getAsJsonObject().getAsJsonArray("shops").size();
        out.addProperty("multistore_enabled", shops > 1 ? 1 : 0);
        out.addProperty("max_file_upload_in_bytes", 2097152);
        out.add("languages", data.get("languages").deepCopy());
        out.add("tax_rules_groups", data.getAsJsonArray("tax_rules_groups").deepCopy());
        out.add("countries", data.getAsJsonArray("countries").deepCopy());
        JsonArray currencies = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("currencies")) {
            JsonObject currency = new JsonObject();
            currency.addProperty("id_currency", ShopServer.str(e.getAsJsonObject(), "id_currency"));
            currency.addProperty("name", ShopServer.str(e.getAsJsonObject(), "name"));
            currencies.add(currency);
            if (e.getAsJsonObject().get("is_default").getAsInt() == 1) {
                JsonObject sign = new JsonObject();
                sign.addProperty("sign", ShopServer.str(e.getAsJsonObject(), "sign"));
                out.add("currency", sign);
            }
        }
        out.add("currencies", currencies);
        JsonArray groups = new JsonArray();
        for (String lang : data.getAsJsonObject("languages").keySet()) {
            JsonObject perLanguage = new JsonObject();
            perLanguage.addProperty("id_lang", lang);
            perLanguage.add("value", data.getAsJsonArray("customer_groups").deepCopy());
            groups.add(perLanguage);
        }
        out.add("customer_groups", groups);
        JsonArray manufacturers = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("manufacturers")) {
            JsonObject manufacturer = new JsonObject();
            manufacturer.addProperty("id_manufacturer", ShopServer.str(e.getAsJsonObject(), "id_manufacturer"));
            manufacturer.addProperty("value", ShopServer.str(e.getAsJsonObject(), "name"));
            manufacturers.add(manufacturer);
        }
        out.add("manufacturers", manufacturers);
        out.addProperty("image_placeholder", "http://127.0.0.1:" + shop.port() + "/img/p/placeholder.jpg");
    }

    private JsonObject specificPriceOut(JsonObject sp) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id_specific_price", "id_currency", "id_country", "id_group", "id_customer", "price", "reduction_type"})
            out.addProperty(key, ShopServer.str(sp, key));
        out.addProperty("data_from", sp.get("from").getAsLong());
        out.addProperty("data_to", sp.get("to").getAsLong());
        out.addProperty("discount", ShopServer.str(sp, "reduction"));
        out.addProperty("tax", sp.get("reduction_tax").getAsInt() == 1 ? "0" : "1");
        out.addProperty("starting_at", ShopServer.str(sp, "from_quantity"));
        JsonObject customer = customer(sp.get("id_customer").getAsInt());
        if (customer != null) {
            JsonObject c = new JsonObject();
            c.addProperty("id_customer", ShopServer.str(customer, "id_customer"));
            c.addProperty("value", customerText(customer));
            out.add("customer", c);
        }
        return out;
    }

    // ---- saving ----

    /**
     * The "product" JSON of the edit form; with a file part "image" it is one image upload for
     * product_id instead, made the cover with main_image 1.
     */
    private void updateProduct(ShopRequest r, JsonObject out) {
        JsonObject in = JsonParser.parseString(r.get("product")).getAsJsonObject();
        JsonObject p = product(ShopServer.str(in, "product_id"));
        if (r.files.containsKey("image")) {
            addImage(p, r.files.get("image"), in.has("main_image"));
        } else {
            apply(p, in);
        }
        out.addProperty("success", true);
    }

    private void addProduct(ShopRequest r, JsonObject out) {
        JsonObject in = JsonParser.parseString(r.get("product")).getAsJsonObject();
        JsonArray products = data.getAsJsonArray("products");
        JsonObject p = new JsonObject();
        p.addProperty("id_product", nextId(products, "id_product"));
        JsonArray shops = new JsonArray();
        for (JsonElement group : data.getAsJsonArray("store_groups"))
            for (JsonElement s : group.getAsJsonObject().getAsJsonArray("shops"))
                if (r.shopId() <= 0 || s.getAsJsonObject().get("id_shop").getAsInt() == r.shopId())
                    shops.add(s.getAsJsonObject().get("id_shop").getAsInt());
        p.add("shops", shops);
        for (String key : new String[]{"name", "description", "description_short"})
            p.add(key, new JsonObject());
        p.addProperty("reference", "");
        p.addProperty("ean13", "");
        p.addProperty("upc", "");
        p.addProperty("isbn", "");
        p.addProperty("price", "0.000000");
        p.addProperty("wholesale_price", "0.000000");
        p.addProperty("quantity", 0);
        p.addProperty("active", "1");
        p.addProperty("id_tax_rules_group", 0);
        p.addProperty("id_manufacturer", 0);
        p.addProperty("minimum_quantity", 1);
        p.addProperty("date_add", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        p.add("images", new JsonArray());
        p.add("specific_prices", new JsonArray());
        p.add("combinations", new JsonArray());
        apply(p, in);
        products.add(p);
        out.addProperty("success", true);
        out.addProperty("product_id", p.get("id_product").getAsLong());
    }

    /** Writes the keys the edit form sent into the product. */
    private void apply(JsonObject p, JsonObject in) {
        for (String key : new String[]{"name", "description", "description_short"})
            if (in.has(key) && in.get(key).isJsonObject())
                for (Map.Entry<String, JsonElement> text : in.getAsJsonObject(key).entrySet())
                    p.getAsJsonObject(key).add(text.getKey(), text.getValue());
        copy(in, "status", p, "active");
        copy(in, "reference", p, "reference");
        copy(in, "ean", p, "ean13");
        copy(in, "upc", p, "upc");
        copy(in, "isbn", p, "isbn");
        copy(in, "price_tax_excluded", p, "price");
        copy(in, "cost_price", p, "wholesale_price");
        if (in.has("quantity"))
            p.addProperty("quantity", toInt(ShopServer.str(in, "quantity")));
        if (in.has("minimum_quantity"))
            p.addProperty("minimum_quantity", toInt(ShopServer.str(in, "minimum_quantity")));
        if (in.has("id_tax_rules_group"))
            p.addProperty("id_tax_rules_group", Math.max(0, toInt(ShopServer.str(in, "id_tax_rules_group"))));
        if (in.has("id_manufacturer"))
            p.addProperty("id_manufacturer", toInt(ShopServer.str(in, "id_manufacturer")));
        if (!ShopServer.str(in, "deleted_images").isEmpty()) {
            List<String> deleted = java.util.Arrays.asList(ShopServer.str(in, "deleted_images").split(","));
            Iterator<JsonElement> it = array(p, "images").iterator();
            while (it.hasNext())
                if (deleted.contains(ShopServer.str(it.next().getAsJsonObject(), "id_image")))
                    it.remove();
        }
        if (in.has("specific_price"))
            p.add("specific_prices", specificPricesIn(p, in.getAsJsonArray("specific_price")));
        if (in.has("seo")) {
            JsonObject seo = in.getAsJsonObject("seo");
            p.add("meta_title", langMap(seo.getAsJsonArray("meta_title")));
            p.add("meta_description", langMap(seo.getAsJsonArray("meta_description")));
            p.add("link_rewrite", langMap(seo.getAsJsonArray("friendly_url")));
        }
        if (in.has("availability_preferences")) {
            JsonObject availability = in.getAsJsonObject("availability_preferences");
            p.add("available_now", langMap(availability.getAsJsonArray("in_stock")));
            p.add("available_later", langMap(availability.getAsJsonArray("out_of_stock")));
        }
        if (in.has("availability_date"))
            p.addProperty("available_date", in.get("availability_date").getAsLong());
        copy(in, "available_for_order", p, "out_of_stock");
        if (in.has("priority_management")) {
            List<String> priorities = new ArrayList<>();
            for (JsonElement e : in.getAsJsonArray("priority_management"))
                priorities.add(e.getAsString());
            p.addProperty("priority", String.join(";", priorities));
        }
    }

    /** New prices come with id -1 and get the next free id; a customer object names the customer. */
    private JsonArray specificPricesIn(JsonObject p, JsonArray in) {
        int next = 1;
        for (JsonElement product : data.getAsJsonArray("products"))
            next = Math.max(next, nextId(array(product.getAsJsonObject(), "specific_prices"), "id_specific_price"));
        JsonArray prices = new JsonArray();
        for (JsonElement e : in) {
            JsonObject sp = e.getAsJsonObject();
            JsonObject price = new JsonObject();
            int id = toInt(ShopServer.str(sp, "id_specific_price"));
            price.addProperty("id_specific_price", id > 0 ? id : next++);
            for (String key : new String[]{"id_currency", "id_country", "id_group"})
                price.addProperty(key, toInt(ShopServer.str(sp, key)));
            price.addProperty("id_customer", sp.has("customer") ? toInt(ShopServer.str(sp.getAsJsonObject("customer"), "id_customer")) : 0);
            price.addProperty("from", sp.has("data_from") ? sp.get("data_from").getAsLong() : 0);
            price.addProperty("to", sp.has("data_to") ? sp.get("data_to").getAsLong() : 0);
            price.addProperty("price", ShopServer.str(sp, "price"));
            price.addProperty("reduction", ShopServer.str(sp, "discount"));
            price.addProperty("reduction_type", ShopServer.str(sp, "reduction_type"));
            price.addProperty("reduction_tax", ShopServer.str(sp, "tax").equals("1") ? 0 : 1);
            price.addProperty("from_quantity", Math.max(1, toInt(ShopServer.str(sp, "starting_at"))));
            prices.add(price);
        }
        return prices;
    }

    private void addImage(JsonObject p, ShopRequest.Upload upload, boolean cover) {
        int id = ++lastImageId;
        JsonArray images = array(p, "images");
        if (cover)
            for (JsonElement e : images)
                e.getAsJsonObject().addProperty("cover", 0);
        JsonObject image = new JsonObject();
        image.addProperty("id_image", id);
        image.addProperty("cover", cover || images.size() == 0 ? 1 : 0);
        image.addProperty("legend", upload.fileName);
        image.addProperty("size", upload.bytes.length);
        images.add(image);
        p.add("images", images);
    }

    private void findCustomer(ShopRequest r, JsonObject out) {
        String query = r.get("search_value").toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject customer = e.getAsJsonObject();
            if (!query.isEmpty() && customerText(customer).toLowerCase(Locale.ROOT).contains(query)) {
                JsonObject c = new JsonObject();
                c.addProperty("id_customer", ShopServer.str(customer, "id_customer"));
                c.addProperty("value", customerText(customer));
                list.add(c);
            }
        }
        out.add("customer_list", list);
    }

    // ---- combinations ----

    private void combinations(ShopRequest r, JsonObject out) {
        JsonArray list = new JsonArray();
        for (JsonElement e : array(product(r.get("product_id")), "combinations")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject combination = new JsonObject();
            combination.addProperty("id_product_attribute", c.get("id_product_attribute").getAsLong());
            List<String> names = new ArrayList<>();
            for (JsonElement a : array(c, "attributes"))
                names.add(ShopServer.str(a.getAsJsonObject(), "group") + ": " + ShopServer.str(a.getAsJsonObject(), "name"));
            combination.addProperty("name", String.join(", ", names));
            combination.addProperty("quantity", c.get("quantity").getAsInt());
            combination.addProperty("minimal_quantity", c.has("minimal_quantity") ? ShopServer.str(c, "minimal_quantity") : "1");
            combination.addProperty("available_date", c.has("available_date") ? c.get("available_date").getAsLong() : 0);
            combination.addProperty("reference", ShopServer.str(c, "reference"));
            combination.addProperty("wholesale_price", c.has("wholesale_price") ? ShopServer.str(c, "wholesale_price") : "0.000000");
            combination.addProperty("price", ShopServer.str(c, "price_impact"));
            combination.addProperty("unit_price_impact", c.has("unit_price_impact") ? ShopServer.str(c, "unit_price_impact") : "0.000000");
            combination.addProperty("weight", c.has("weight") ? ShopServer.str(c, "weight") : "0.000000");
            for (String code : new String[]{"ean13", "isbn", "upc"})
                combination.addProperty(code, ShopServer.str(c, code));
            combination.addProperty("default_on", c.get("default_on").getAsInt());
            combination.add("images", c.has("images") ? c.get("images").deepCopy() : new JsonArray());
            list.add(combination);
        }
        out.add("combinations", list);
    }

    /**
     * `combinations` holds the changed combinations as the list gives them, `deleted_combinations`
     * the ids to drop ("3,5"). The product's quantity becomes the sum of its combinations'.
     */
    private void updateCombinations(ShopRequest r, JsonObject out) {
        JsonObject p = product(r.get("product_id"));
        JsonArray stored = array(p, "combinations");
        for (JsonElement e : JsonParser.parseString(r.get("combinations").isEmpty() ? "[]" : r.get("combinations")).getAsJsonArray()) {
            JsonObject in = e.getAsJsonObject();
            for (JsonElement s : stored) {
                JsonObject c = s.getAsJsonObject();
                if (c.get("id_product_attribute").getAsLong() != in.get("id_product_attribute").getAsLong())
                    continue;
                c.addProperty("quantity", in.get("quantity").getAsInt());
                copy(in, "price", c, "price_impact");
                for (String key : new String[]{"minimal_quantity", "reference", "wholesale_price", "unit_price_impact", "weight", "ean13", "isbn", "upc"})
                    copy(in, key, c, key);
                c.addProperty("available_date", in.get("available_date").getAsLong());
                c.addProperty("default_on", in.get("default_on").getAsInt());
                c.add("images", in.get("images").deepCopy());
            }
        }
        removeCombinations(p, r.get("deleted_combinations"));
        out.addProperty("success", true);
    }

    /** all=1 drops every combination; otherwise id_product_attribute names the ones to drop. */
    private void deleteCombinations(ShopRequest r, JsonObject out) {
        JsonObject p = product(r.get("product_id"));
        if (r.get("all").equals("1"))
            p.add("combinations", new JsonArray());
        else
            removeCombinations(p, r.get("id_product_attribute"));
        sumQuantity(p);
        out.addProperty("success", true);
    }

    private void removeCombinations(JsonObject p, String ids) {
        List<String> deleted = java.util.Arrays.asList(ids.split(","));
        Iterator<JsonElement> it = array(p, "combinations").iterator();
        while (it.hasNext())
            if (deleted.contains(ShopServer.str(it.next().getAsJsonObject(), "id_product_attribute")))
                it.remove();
        sumQuantity(p);
    }

    /**
     * `attributes` holds the checked attribute ids ("1,5,6"); every choice of one checked value
     * from each group that has one becomes a combination, unless the product has it already.
     */
    private void generateCombinations(ShopRequest r, JsonObject out) {
        JsonObject p = product(r.get("product_id"));
        List<String> checked = java.util.Arrays.asList(r.get("attributes").split(","));
        List<List<JsonObject>> choices = new ArrayList<>();
        choices.add(new ArrayList<>());
        for (JsonElement g : data.getAsJsonArray("attribute_groups")) {
            List<JsonObject> values = new ArrayList<>();
            for (JsonElement a : g.getAsJsonObject().getAsJsonArray("attributes"))
                if (checked.contains(ShopServer.str(a.getAsJsonObject(), "id_attribute"))) {
                    JsonObject value = new JsonObject();
                    value.addProperty("group", ShopServer.str(g.getAsJsonObject(), "name"));
                    value.addProperty("name", ShopServer.str(a.getAsJsonObject(), "name"));
                    values.add(value);
                }
            if (values.isEmpty())
                continue;
            List<List<JsonObject>> next = new ArrayList<>();
            for (List<JsonObject> choice : choices)
                for (JsonObject value : values) {
                    List<JsonObject> longer = new ArrayList<>(choice);
                    longer.add(value);
                    next.add(longer);
                }
            choices = next;
        }
        JsonArray stored = array(p, "combinations");
        int id = 1;
        for (JsonElement product : data.getAsJsonArray("products"))
            id = Math.max(id, nextId(array(product.getAsJsonObject(), "combinations"), "id_product_attribute"));
        int made = 0;
        for (List<JsonObject> choice : choices) {
            JsonArray attributes = new JsonArray();
            choice.forEach(attributes::add);
            boolean exists = choice.isEmpty();
            for (JsonElement s : stored)
                exists |= s.getAsJsonObject().get("attributes").equals(attributes);
            if (exists)
                continue;
            JsonObject c = new JsonObject();
            c.addProperty("id_product_attribute", id++);
            c.addProperty("reference", "");
            c.addProperty("ean13", "");
            c.addProperty("quantity", 0);
            c.addProperty("price_impact", "0.000000");
            c.addProperty("default_on", stored.size() == 0 ? 1 : 0);
            c.add("attributes", attributes);
            stored.add(c);
            made++;
        }
        p.add("combinations", stored);
        out.addProperty("success", true);
        out.addProperty("count", made);
    }

    // ---- helpers ----

    /** The product of an id, else the error the app shows. */
    private JsonObject product(String id) {
        for (JsonElement e : data.getAsJsonArray("products"))
            if (ShopServer.str(e.getAsJsonObject(), "id_product").equals(id.trim()))
                return e.getAsJsonObject();
        throw new ShopServer.ShopError("product_not_found");
    }

    private JsonObject customer(int id) {
        for (JsonElement e : data.getAsJsonArray("customers"))
            if (e.getAsJsonObject().get("id_customer").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    private static String customerText(JsonObject customer) {
        return ShopServer.str(customer, "firstname") + " " + ShopServer.str(customer, "lastname")
                + " (" + ShopServer.str(customer, "email") + ")";
    }

    private String imageUrl(JsonObject image) {
        return "http://127.0.0.1:" + shop.port() + "/img/p/" + ShopServer.str(image, "id_image") + ".jpg";
    }

    /** A per-language text map of the product as [{id_lang, value}] over the shop's languages. */
    private JsonArray langValues(JsonObject p, String key) {
        JsonArray list = new JsonArray();
        for (String lang : data.getAsJsonObject("languages").keySet()) {
            JsonObject value = new JsonObject();
            value.addProperty("id_lang", lang);
            value.addProperty("value", p.has(key) ? ShopServer.str(p.getAsJsonObject(key), lang) : "");
            list.add(value);
        }
        return list;
    }

    private static JsonObject langMap(JsonArray values) {
        JsonObject map = new JsonObject();
        for (JsonElement e : values)
            map.addProperty(ShopServer.str(e.getAsJsonObject(), "id_lang"), ShopServer.str(e.getAsJsonObject(), "value"));
        return map;
    }

    private static void sumQuantity(JsonObject p) {
        if (array(p, "combinations").size() == 0)
            return;
        int sum = 0;
        for (JsonElement e : array(p, "combinations"))
            sum += e.getAsJsonObject().get("quantity").getAsInt();
        p.addProperty("quantity", sum);
    }

    private static void copy(JsonObject from, String fromKey, JsonObject to, String toKey) {
        if (from.has(fromKey) && !from.get(fromKey).isJsonNull())
            to.addProperty(toKey, from.get(fromKey).getAsString());
    }

    private static int nextId(JsonArray list, String key) {
        int max = 0;
        for (JsonElement e : list)
            max = Math.max(max, e.getAsJsonObject().get(key).getAsInt());
        return max + 1;
    }

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name) : new JsonArray();
    }

    private static int toInt(String text) {
        try {
            return (int) Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
