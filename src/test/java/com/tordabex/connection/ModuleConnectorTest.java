/*
 * Checks that ModuleConnector, given a connection stored in the app database, can open a session
 * with the local ShopServer and then run function calls against it. The storedConnection helper
 * saves a connection that points at the server's port and makes it current, and ModuleConnector
 * receives it through setModule. checkVersion has to run before the other calls, because it fills
 * the connection's module version and session key. The call helper then runs one named function
 * per request. A second test shows that a wrong password comes back from checkVersion as an error
 * code.
 */
package com.tordabex.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tordabex.MainApp;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.utils.StringUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.ShopSeed;
import shop.ShopServer;

/** A stored connection talks to the stand-in shop through ModuleConnector: session, title, groups, currencies. */
@RunWith(RobolectricTestRunner.class)
public class ModuleConnectorTest {

    private ShopServer shop;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startShop() throws Exception {
        // Port 0 lets the server take any free port; storedConnection reads the real one back
        // through port(), so the tests never depend on a fixed port.
        shop = ShopServer.start(0);
    }

    @After
    public void stopShop() throws Exception {
        // Each test gets its own server, so the server has to be stopped after every test.
        ShopSeed.stop(shop);
    }

    private Connection storedConnection(String plainPassword) {
        Connection connection = new Connection();
        connection.title = "Green Leaf";
        connection.storeUrl = "127.0.0.1:" + shop.port();
        connection.protocol = "no SSL";
        connection.login = "shopadmin";
        // Only the hash is stored, so a wrong plain password here gives a hash the server rejects.
        connection.password = StringUtils.hash(plainPassword);
        connection.id = new ConnectionRepository(context).addConnection(connection);
        MainApp.getInstance().setCurrentConnection(connection);
        return connection;
    }

    /**
     * Runs one named server function. Every call goes through the same connector, which keeps the
     * session that checkVersion opened.
     */
    private ApiResponse call(ModuleConnector connector, String function) {
        RequestParams params = new RequestParams();
        params.put("call_function", function);
        // Resetting with fresh params before each execute lets a single connector serve several
        // calls in a row without carrying over the last request's parameters.
        connector.setParamsAndReset(params);
        return connector.execute();
    }

    @Test
    public void getsTheSessionAndTheShopData() throws Exception {
        Connection connection = storedConnection("garden42");
        ModuleConnector connector = new ModuleConnector();
        connector.setModule(connection);

        // checkVersion writes into the Connection object that was passed in. The next two
        // assertions therefore read the version and the session key straight from that object.
        assertFalse(connector.checkVersion().hasError());
        assertEquals(100, connection.moduleVersion);
        assertTrue(connection.hasSessionKey());

        assertEquals("Green Leaf Shop", call(connector, "get_store_title").json.getString("title"));
        // StringUtils.getStores extracts the groups array from the response; the server returns
        // two groups, and the first is named Retail.
        JSONArray groups = StringUtils.getStores(call(connector, "get_stores"));
        assertEquals(2, groups.length());
        assertEquals("Retail", groups.getJSONObject(0).getString("name"));
        assertEquals("EUR", StringUtils.getCurrencies(call(connector, "get_currencies")).getJSONObject(0).getString("code"));
    }

    @Test
    public void aWrongPasswordIsAnAuthError() {
        ModuleConnector connector = new ModuleConnector();
        connector.setModule(storedConnection("wrong"));

        // The stored hash does not match the server's login, so checkVersion fails, and the test
        // pins the exact error code it reports for this case.
        assertEquals(1555555, connector.checkVersion().errorCode);
    }
}
