package shop;

import com.tordabex.MainApp;
import com.tordabex.connection.Connection;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.utils.StringUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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

    /** The shop's current record of a product. */
    public static JsonObject product(ShopServer shop, int id) {
        for (com.google.gson.JsonElement p : shop.data.getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("id_product").getAsInt() == id) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** Adds a copy of the first customer under a new id and name; returns its id. */
    public static int addCustomer(ShopServer shop, String firstname) {
        JsonArray customers = shop.data.getAsJsonArray("customers");
        JsonObject copy = customers.get(0).getAsJsonObject().deepCopy();
        copy.addProperty("id_customer", customers.size() + 1);
        copy.addProperty("firstname", firstname);
        customers.add(copy);
        return customers.size();
    }

    /** Adds a copy of the first order placed now, for the periods that end today. */
    public static void addOrderOfNow(ShopServer shop) {
        addOrders(shop, 1);
        JsonArray orders = shop.data.getAsJsonArray("orders");
        orders.get(orders.size() - 1).getAsJsonObject().addProperty("date_add",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
    }

    /** The shop's stored order with that id, to read what the app changed. */
    public static JsonObject order(ShopServer shop, int id) {
        for (com.google.gson.JsonElement e : shop.data.getAsJsonArray("orders"))
            if (e.getAsJsonObject().get("id_order").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    /** The shop's push registration of that device token and app connection, or null. */
    public static JsonObject pushConfig(ShopServer shop, String token, int connectionId) {
        for (com.google.gson.JsonElement e : shop.data.getAsJsonArray("push_configs"))
            if (e.getAsJsonObject().get("registration_id").getAsString().equals(token)
                    && e.getAsJsonObject().get("app_connection_id").getAsString().equals(String.valueOf(connectionId)))
                return e.getAsJsonObject();
        return null;
    }

    /** Stores a connection to the shop (shopadmin / garden42, no SSL) and makes it the app's current one. */
    public static Connection connect(ShopServer shop) {
        Connection connection = new Connection();
        connection.title = "Green Leaf";
        connection.storeUrl = "127.0.0.1:" + shop.port();
        connection.protocol = "no SSL";
        connection.login = "shopadmin";
        connection.password = StringUtils.hash("garden42");
        connection.id = new ConnectionRepository(RuntimeEnvironment.getApplication()).addConnection(connection);
        MainApp.getInstance().setCurrentConnection(connection);
        return connection;
    }

    /** Runs the main looper until done, letting the app's background requests come back (80 s at most, past the app's 60 s request timeout). */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1600 && !done.getAsBoolean(); i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        ShadowLooper.shadowMainLooper().idle();
    }

    /**
     * Stops the shop once the app's background work of this test has ended while the main looper
     * runs. A request cut off by a stopped shop falls back to the other client, whose answer waits
     * for a main looper that the next test has reset, and so holds the AsyncTask executor.
     */
    public static void stop(ShopServer shop) throws InterruptedException {
        settle();
        shop.stop();
    }

    /** Runs the main looper until the app's background work (requests, image work) has been quiet a while. */
    public static void settle() throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 1600 && quiet < 5; i++) {
            idle();
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    /** Runs the main looper 100 ms on, gives background threads a moment, and runs what they posted. */
    public static void idle() throws InterruptedException {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
        ShadowLooper.shadowMainLooper().idle();
    }

    private static boolean busy() {
        if (((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            return true;
        }
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : e.getValue()) {
                    String c = frame.getClassName();
                    // Ion's own thread idles in a runnable select loop; an app thread waits on its requests.
                    if (c.startsWith("com.tordabex") || e.getKey().getState() == Thread.State.RUNNABLE
                            && (c.startsWith("okhttp3.") || c.startsWith("shop."))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
