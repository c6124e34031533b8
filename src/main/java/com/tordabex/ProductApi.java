/*
 * Builds the product and order calls that the app sends to the store module of the current
 * connection. Each method fills RequestParams with a call_function name and its arguments. It then
 * configures a new ModuleConnector with the activity, the current connection and the error-dialog
 * behaviour, runs it with execute and returns the JSON or ApiResponse. Only searchProduct turns
 * the reply into a ProductModel and updates the current connection from the response. A single
 * lazily created instance is shared.
 */
package com.tordabex;

import android.app.Activity;

import com.google.gson.Gson;

import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.ProductImage;
import com.tordabex.utils.StringUtils;

import timber.log.Timber;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductApi
{

    private static ProductApi instance;

    public static ProductApi getInstance()
    {
        if (instance == null)
        {
            instance = new ProductApi();
        }
        return instance;
    }

    private ProductApi()
    {
    }

    /**
     * Sends the whole product object as a JSON string in the product parameter by POST and returns
     * the reply's JSON.
     */
    public JSONObject updateProduct(Activity activity, JSONObject productObject)
    {
        RequestParams params = new RequestParams();
        params.put("call_function", "update_product");
        params.put("product", productObject.toString());
        ModuleConnector mc = new ModuleConnector();
        mc.setActivity(activity);
        mc.setModule(MainApp.getInstance().getCurrentConnection());
        mc.setParams(params);
        mc.setShowErrorDialog(true);
        mc.setRequestMethod("POST");
        return mc.execute().json;
    }

    public ProductModel searchProduct(Activity activity, String searchText)
    {
        RequestParams params = new RequestParams();
        params.put("call_function", "search_products");
        // Requests a page of 25 products, though only the first returned product is used below.
        params.put("show", String.valueOf(25));

        // With empty search text, no val or params filter is sent.
        if (!searchText.isEmpty())
        {
            params.put("val", searchText);

            // Connections whose version compares at or above 1.7 also search the isbn field. For
            // example, version 1.6 searches only ean13 and upc.
            if (StringUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getVersion(), "1.7") >= 0)
            {
                params.put("params", "ean13|upc|isbn");
            }
            else
            {
                params.put("params", "ean13|upc");
            }
        }
        // Asks for replies without thumbnails unless the connection's showProductThumbs setting is
        // exactly 1.
        if (1 != MainApp.getInstance().getCurrentConnection().showProductThumbs)
        {
            params.put("without_thumbnails", "1");
        }
        ModuleConnector mc = new ModuleConnector();
        mc.setActivity(activity);
        mc.setModule(MainApp.getInstance().getCurrentConnection());
        mc.setParams(params);
        mc.setShowErrorDialog(true);
        ApiResponse response = mc.execute();
        // With no connection, the caller gets a placeholder model named "No connection" that
        // carries the search text, and the current connection stays unchanged.
        if (response.hasNoConnection())
        {
            ProductModel pm = new ProductModel(searchText);
            pm.setName("No connection");
            return pm;
        }
        else
        {
            // The response's connection replaces the app-wide current connection before the
            // products are read.
            MainApp.getInstance().setCurrentConnection(response.connection);
        }

        JSONObject responseData = response.json;
        JSONArray products = null;
        try
        {
            if (responseData.has("products"))
            {
                products = responseData.getJSONArray("products");
            }
        }
        catch (JSONException ex)
        {
            Timber.e(ex);
        }

        // Starts as a "Not found" placeholder carrying the search text. It is returned as is when
        // the reply has no products array, when that array is empty, or when reading its first
        // entry throws a JSONException.
        ProductModel pm = new ProductModel(searchText);
        pm.setName("Not found");
        if (products != null && products.length() > 0)
        {
            //product exists
            Gson mapper = new Gson();
            try
            {
                // Maps the first product with Gson, then sets its barcode to the search text so
                // the result keeps the searched value.
                pm = mapper.fromJson(products.getJSONObject(0).toString(), ProductModel.class);
                pm.setBarcode(searchText);
            }
            catch (JSONException ex)
            {
                Timber.e(ex);
            }
        }
        return pm;
    }

    /**
     * Requests the editable data of one product by id and returns the reply's JSON unchanged.
     */
    public JSONObject getProductToEdit(Activity activity, long productId)
    {
        RequestParams params = new RequestParams();
        params.put("call_function", "get_product_to_edit");
        params.put("product_id", String.valueOf(productId));

        ModuleConnector mc = new ModuleConnector();
        mc.setActivity(activity);
        mc.setModule(MainApp.getInstance().getCurrentConnection());
        mc.setParams(params);
        mc.setShowErrorDialog(true);
        ApiResponse response = mc.execute();
        return response.json;
    }

    /**
     * Requests the data needed before a new product is created, using the same connector setup as
     * getProductToEdit.
     */
    public JSONObject getDataForNewProduct(Activity activity)
    {
        RequestParams params = new RequestParams();
        params.put("call_function", "get_data_for_new_product");

        ModuleConnector mc = new ModuleConnector();
        mc.setActivity(activity);
        mc.setModule(MainApp.getInstance().getCurrentConnection());
        mc.setParams(params);

        mc.setShowErrorDialog(true);
        ApiResponse response = mc.execute();
        return response.json;
    }

    public JSONObject addProduct(Activity activity, JSONObject productJson)
    {
        RequestParams params = new RequestParams();
        params.put("call_function", "add_product");
        params.put("product", productJson.toString());

        ModuleConnector mc = new ModuleConnector();
        mc.setActivity(activity);
        mc.setModule(MainApp.getInstance().getCurrentConnection());
        mc.setParams(params);
        mc.setShowErrorDialog(true);
        mc.setRequestMethod("POST");
        // This POST is the only call in this class that turns off the connector's retry.
        mc.disableRetry();

        ApiResponse result = mc.execute();
        return result.json;
    }

    /**
     * Uploads one image file for a product as a multipart update_product request. The product JSON
     * holds product_id and, for a remote image, main_image 1. The error dialog is off and the
     * response is discarded.
     */
    public void updateProductImage(Activity activity, long productId, ProductImage productImage, File imageFile)
    {
        JSONObject params = new JSONObject();

        ModuleConnector mc = new ModuleConnector();
        mc.setActivity(activity);
        mc.setModule(MainApp.getInstance().getCurrentConnection());

        RequestParams urlParams = new RequestParams();

        urlParams.put("call_function", "update_product");

        try
        {
            params.put("product_id", productId);
            if (productImage.isRemote())
            {
                params.put("main_image", 1);
            }

            Map<String, File> imageMap = new HashMap<String, File>();
            imageMap.put("image", imageFile);
            mc.setRequestMethod("MULTIPART");
            mc.setUploadFiles(imageMap);
        }
        catch (JSONException ex)
        {
            Timber.e(ex);
        }

        try
        {
            // Serializing the product JSON can run out of memory. In that case the error is logged
            // and no request is sent.
            urlParams.put("product", params.toString());
        }
        catch (OutOfMemoryError ex)
        {
            Timber.e(ex);
            return;
        }

        mc.setParams(urlParams);
        mc.setShowErrorDialog(false);
        mc.execute();
    }

    /**
     * The callFunction argument is sent as the tracking_number, and is_mail 1 is added only when
     * isMail is true.
     */
    public ApiResponse updateTrackNumber(String orderId, String callFunction, Activity activity, boolean isMail)
    {
        RequestParams params = new RequestParams();
        params.put("call_function", "set_order_action");
        params.put("action", "update_track_number");
        params.put("order_id", orderId);
        params.put("tracking_number", callFunction);
        if (isMail)
        {
            params.put("is_mail", "1");
        }

        ModuleConnector moduleConnector = new ModuleConnector(activity);
        moduleConnector.setModule(MainApp.getInstance().getCurrentConnection());
        moduleConnector.setParams(params);
        moduleConnector.setShowErrorDialog(true);
        return moduleConnector.execute();
    }

    public ApiResponse changeOrderStatus(String orderId, String newOrderStatus, Activity activity)
    {
        RequestParams params = new RequestParams();
        params.put("call_function", "set_order_action");
        params.put("order_id", orderId);
        params.put("new_status", newOrderStatus);
        params.put("action", "change_status");
        // Always changes the status without notifying the customer and with an empty status
        // comment.
        params.put("notify_customer", "0");
        params.put("change_order_status_comment", "");

        ModuleConnector moduleConnector = new ModuleConnector();
        moduleConnector.setActivity(activity);
        moduleConnector.setModule(MainApp.getInstance().getCurrentConnection());
        moduleConnector.setParams(params);
        moduleConnector.setShowErrorDialog(true);
        return moduleConnector.execute();
    }

}
