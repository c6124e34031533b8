package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Test helper: grows the running stand-in shop's data. */
public final class ShopSeed {

    private ShopSeed() {
    }

    /** Adds copies of the first order with new ids, so that lists have more than one page. */
    public static void addOrders(ShopServer shop, int count) {
        JsonArray orders = shop.data.getAsJsonArray("orders");
        JsonObject first = orders.get(0).getAsJsonObject();
        int id = orders.size();
        for (int i = 0; i < count; i++) {
            JsonObject copy = first.deepCopy();
            copy.addProperty("id_order", ++id);
            copy.addProperty("reference", "COPY" + id);
            orders.add(copy);
        }
    }

    /** The shop's stored order with that id, to read what the app changed. */
    public static JsonObject order(ShopServer shop, int id) {
        for (com.google.gson.JsonElement e : shop.data.getAsJsonArray("orders"))
            if (e.getAsJsonObject().get("id_order").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }
}
