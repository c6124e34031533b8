package com.tordabex.connection;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import b.d.b.c0.d_2;
import b.d.b.c0.i_2;
import b.d.b.h_2;
import b.d.b.j;

import com.tordabex.MainApp;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.notification.PushNotifications;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StorageUtils;
import com.tordabex.utils.StringUtils;
import com.google.android.gms.security.ProviderInstaller;

import e.b0;
import e.d0;
import e.v;
import e.w;
import e.x;

import h.b_2;

import i.a.a_2;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleConnector {

    public boolean allowNoSsl = true;
    Context context = MainApp.getInstance().getApplicationContext();
    Activity activity;
    private Connection module;
    private boolean showErrorDialog = true;
    private boolean useSslFallback = false;
    private RequestParams params = new RequestParams();
    private boolean aborted = false;
    private boolean postTried = false;
    private boolean getTried = false;
    private boolean sslv3Enabled = true;
    private boolean tlsv1Enabled = true;
    private boolean tlsv11Enabled = true;
    private boolean tlsv12Enabled = true;
    private boolean tlsv13Enabled = true;
    private boolean retried = false;
    private boolean retryEnabled = true;
    private boolean sslErrorSeen = false;
    private Map<String, String> headers = new HashMap<>();
    private ApiResponse result = new ApiResponse();
    private String requestMethod;
    private Map<String, File> uploadFiles;
    private h.b_2<d0> call;

    public ModuleConnector() {
    }

    public ModuleConnector(Activity activity) {
        this.activity = activity;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return false;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnectedOrConnecting();
    }

    private static String getImageMimeType(String path) {
        if (path.endsWith(".jpg") || path.endsWith(".jpeg"))
            return "image/jpeg";
        if (path.endsWith(".png"))
            return "image/png";
        if (path.endsWith(".gif"))
            return "image/gif";
        return "";
    }

    private void fetchModuleVersion(String callFunction) {
        a_2.c("Get module version");
        int versionCode = 0;
        String sessionKey = "";

        if (module == null || module.storeUrl.isEmpty()) {
            a_2.d("getModuleVersion: connection == null or store_url isEmpty");
            return;
        }

        result.clear();

        RequestParams rp = new RequestParams();
        if (module.connectionType == 1) {
            rp.put("hash", StringUtils.hash(module.login + module.password));
            callFunction = "test_config";
        } else {
            if (callFunction.equals("get_version"))
                rp.put("hash", StringUtils.hashForVersionCheck(module.login + module.password));
            else
                rp.put("hash", StringUtils.hash(module.login + module.password));
            rp.put("key", module.sessionKey);
        }

        rp.put("call_function", callFunction);
        rp.put("device_unique_id", StringUtils.getDeviceUniqueId(context));
        rp.put("device_name", StringUtils.getDeviceName());
        rp.put("account_email", StringUtils.getAccountEmail(context));
        rp.put("registration_id", PushNotifications.helper.getRegistrationId());

        ServerResponse response = dispatchRequest(rp);
        processResponse(response, rp);

        if (aborted)
            return;

        if (callFunction.equals("get_version")) {
            if (result.errorCode == 1555555 || result.errorCode == 1555575) {
                fetchModuleVersion("test_config");
                return;
            }
        }

        if (callFunction.equals("get_version") && result.errorCode == 1555580) {
            return;
        }

        if (result.jObj == null) {
            return;
        }
        try {
            if (result.jObj.has("module_version")) {
                String moduleVersionString = result.jObj.getString("module_version");
                if (moduleVersionString != null && !moduleVersionString.equals("null") && !moduleVersionString.isEmpty()) {
                    moduleVersionString = moduleVersionString.replace("$", "").replace("Revision:", "").trim();
                }
                versionCode = StringUtils.parseVersion(moduleVersionString);
            }

            if (result.jObj.has("session_key")) {
                sessionKey = result.jObj.getString("session_key");
            }

            if (result.jObj.has("cart_version")) {
                module.setCartVersion(result.jObj.getString("cart_version"));
            }

        } catch (JSONException e) {
            a_2.b(e);
        }

        module.moduleVersion = versionCode;
        module.sessionKey = sessionKey;
        new ConnectionRepository(context).updateConnection(module);
    }

    public static boolean isValidJson(String json) {
        if (json == null)
            return false;
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            try {
                new JSONArray(json);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    private x buildHttpClient() {
        PreferenceController preferenceController = new PreferenceController(context);
        switch (preferenceController.getString("ssl_protocol" + module.id)) {
            case "SSL":
            case "SSLv2":
                preferenceController.putString("ssl_protocol" + module.id, "SSLv3");
        }
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                a_2.b("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            x.b_2 builder = new x.b_2();
            builder.b(60, TimeUnit.SECONDS);
            builder.c(60, TimeUnit.SECONDS);
            builder.a(60, TimeUnit.SECONDS);
            if (module.protocol.equals("no SSL")) {
                return builder.a();
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            if (module.protocol.equals("Auto")) {
                if (Build.VERSION.SDK_INT < 21) {
                    module.protocol = "TLSv1.2";
                } else {
                    module.protocol = "TLSv1.3";
                }
            }
            TlsSocketFactory socketFactory = new TlsSocketFactory(trustManagers, module.protocol);
            builder.a(socketFactory, trustManager);
            return builder.a();
        } catch (Exception t) {
            a_2.b(t);
        }
        return null;
    }

    private ServerResponse sendCurrentRequest() {
        return dispatchRequest(params);
    }

    private void installPermissiveSsl() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] defaultTrustManagers = trustManagerFactory.getTrustManagers();

            if (module.protocol.equals("Auto")) {
                if (Build.VERSION.SDK_INT < 21) {
                    module.protocol = "TLSv1.2";
                } else {
                    module.protocol = "TLSv1.3";
                }
            }
            SSLContext sslContext = SSLContext.getInstance(module.protocol);
            sslContext.init(null, defaultTrustManagers, null);
            ProviderInstaller.installIfNeeded(context);
            j.b(context).e().b().a(sslContext);
            j.b(context).e().b().a(defaultTrustManagers);
            j.b(context).e().b().a(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception t) {
            a_2.b(t);
        }
    }

    public void setParams(RequestParams params) {
        this.params = params;
        this.headers = params.toMap();
    }

    private ServerResponse executeIonRequest(RequestParams params, String url) {
        if (module == null)
            return null;

        String method;
        if (!TextUtils.isEmpty(requestMethod)) {
            method = requestMethod;
        } else {
            method = module.getRequestMethod();
        }

        String postUrlParams = params.toString();
        a_2.c("Request url (ION): " + url + "&" + postUrlParams);
        a_2.c("HTTP request method (ION): " + method);
        b.d.b.x<String> response = null;

        try {
            installPermissiveSsl();
            switch (method) {
                case "GET":
                    b.d.b.c0.o requestbuilder = j.c(context);
                    requestbuilder.b("GET", url + "&" + postUrlParams);
                    ((b.d.b.c0.r) requestbuilder).a(60000);
                    response = (b.d.b.x) ((d_2) requestbuilder).a().a().get();
                    getTried = true;
                    break;
                case "POST":
                    b.d.b.c0.o<d_2> postRequestbuilder = j.c(context);
                    postRequestbuilder.b("POST", url);
                    ((b.d.b.c0.r) postRequestbuilder).a(60000);
                    ((b.d.b.c0.s) postRequestbuilder).a(params.toMultimap());
                    response = (b.d.b.x) ((i_2) postRequestbuilder).a().a().get();
                    postTried = true;
                    break;
                case "MULTIPART":
                    b.d.b.c0.o<d_2> uploadRequestbuilder = j.c(context);
                    uploadRequestbuilder.a(url);
                    ((b.d.b.c0.r) uploadRequestbuilder).a(60000);
                    for (Map.Entry<String, List<String>> stringEntry : params.toMultimap().entrySet()) {
                        ((d_2) uploadRequestbuilder).a(stringEntry.getKey(), stringEntry.getValue().get(0));
                    }
                    for (Map.Entry<String, File> fileEntry : uploadFiles.entrySet()) {
                        if (fileEntry.getValue().exists()) {
                            ((d_2) uploadRequestbuilder).a(fileEntry.getKey(), getImageMimeType(fileEntry.getValue().getName()),
                                    fileEntry.getValue());
                        }
                    }
                    response = (b.d.b.x) ((d_2) uploadRequestbuilder).a().a().get();
                    getTried = true;
                    postTried = true;
            }
        } catch (InterruptedException | ExecutionException t) {
            a_2.b("ION - t.getCause(): " + (t.getCause() != null ? t.getCause() : "null"));
            if (t.getCause() instanceof TimeoutException ||
                    ("java.util.concurrent.TimeoutException (ION)").equals(t.getMessage()) && (!postTried || !getTried)) {
                if (!postTried)
                    requestMethod = "POST";
                if (!getTried)
                    requestMethod = "GET";

                return dispatchRequest(params);
            }

            if (!retried) {
                retried = true;
                if (useSslFallback) {
                    if (Build.VERSION.SDK_INT < 21) {
                        module.protocol = "TLSv1.2";
                    } else {
                        module.protocol = "TLSv1.3";
                    }
                }

                return dispatchRequest(params);
            } else if (t.getMessage() != null) {
                this.result.errorStr = t.getMessage();
            }
        }

        ServerResponse serverResponse = new ServerResponse();
        if (response != null) {
            serverResponse.setBody(response.c());
            serverResponse.setException(response.a());
            serverResponse.setHeaders(response.b());
        } else {
            serverResponse.setHeaders(new h_2(0, null, null));
        }

        if (result.errorCode >= 400 && !retried) {
            result.errorCode = 0;
            retried = true;
            return dispatchRequest(params);
        }

        if (module.clientType == 0) {
            module.clientType = 1;
            new ConnectionRepository(context).updateClientType(module);
        }

        return serverResponse;
    }

    private ServerResponse retryWithParams(RequestParams params) {
        result = new ApiResponse();

        ServerResponse response = dispatchRequest(params);
        if (response == null) {
            aborted = true;
            return null;
        }
        handleServerError(HttpURLConnection.HTTP_OK, response.getBody(), response.getException());
        return response;
    }

    public ModuleConnector setShowErrorDialog(boolean showErrorDialog) {
        this.showErrorDialog = showErrorDialog;
        return this;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setParamsAndReset(RequestParams params) {
        this.result = new ApiResponse();
        this.params = params;
    }

    public void setModule(Connection connection) {
        this.module = connection;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public ApiResponse checkVersion() {
        fetchModuleVersion("get_version");

        if (result.hasError() && showErrorDialog) {
            new ErrorHandler(context, activity).show(result);
        }

        result.connection = module;

        return result;
    }

    public void setUploadFiles(Map<String, File> filesToUpload) {
        this.uploadFiles = filesToUpload;
    }

    private ServerResponse executeRetrofitRequest(RequestParams params, String url) {
        if (module == null) {
            return null;
        }

        result.clear();
        h.r<d0> response;
        headers = params.toMap();
        String method;
        if (!TextUtils.isEmpty(requestMethod)) {
            method = requestMethod;
        } else {
            method = module.getRequestMethod();
        }
        ServerResponse serverResponse = new ServerResponse();
        final Map<String, String> urlParamsMap = new HashMap<>();

        String baseUrl;
        String service;
        ApiService apiService;
        try {
            URL allUrl = new URL(url);
            baseUrl = allUrl.getProtocol() + "://" + allUrl.getHost();
            int port = allUrl.getPort();
            if (port != -1) {
                baseUrl += ":" + port;
            }
            String[] urlSplit = url.split("\\?");
            service = urlSplit[0].replace(baseUrl, "").substring(1);
            String[] params2 = urlSplit[1].split("&");
            for (String s : params2) {
                int idx = s.indexOf("=");
                if (method.equals("POST")) {
                    urlParamsMap.put(s.substring(0, idx), s.substring(idx + 1));
                } else {
                    headers.put(s.substring(0, idx), s.substring(idx + 1));
                }
            }

            h.s.b_2 builder = new h.s.b_2();
            builder.a(buildHttpClient());
            builder.a(baseUrl);
            builder.a(h.v.a.k.a());
            apiService = builder.a().a(ApiService.class);
        } catch (Exception e) {
            e.printStackTrace();
            serverResponse.setHeaders(new h_2(0, null, null));
            result.errorCode = 1555584;
            a_2.b(e);
            return serverResponse;
        }

        StringBuilder headerParams = new StringBuilder();
        for (Map.Entry<String, String> p : headers.entrySet()) {
            String k = p.getKey();
            String v = p.getValue();

            if (v != null)
                v = v.replace("|", "%7C").replace(" ", "%20");
            else
                v = "";

            if (headerParams.length() > 0) {
                headerParams.append("&");
            }
            headerParams.append(k).append("=").append(v);
        }

        StringBuilder urlParams = new StringBuilder();
        for (Map.Entry<String, String> p : urlParamsMap.entrySet()) {
            String k = p.getKey();
            String v = p.getValue();

            if (v != null)
                v = v.replace("|", "%7C").replace(" ", "%20");
            else
                v = "";

            urlParams.append(k).append("=").append(v).append("&");
        }
        a_2.c("Request url (retrofit): " + baseUrl + "/" + service + "?" + urlParams.toString() + headerParams.toString());
        a_2.c("Request method (retrofit): " + method);
        a_2.c("Request protocol (retrofit): " + module.protocol);

        try {
            switch (method) {
                case "GET":
                    getTried = true;
                    call = apiService.get(service, headers);
                    response = call.m();
                    if (response.a() != null) {
                        serverResponse.setHeaders(new h_2(response.b(), response.d(), null));
                        serverResponse.setBody(response.a().q());
                        a_2.c("Response GET (retrofit): " + serverResponse.getBody());
                    } else {
                        serverResponse.setHeaders(new h_2(response.b(), response.d(), null));
                        result.errorCode = response.b();
                        a_2.d("Response GET ERROR (retrofit): " + response.d());
                    }
                    break;
                case "POST":
                    postTried = true;
                    call = apiService.post(service, urlParamsMap, headers);
                    response = call.m();
                    if (response.a() != null) {
                        serverResponse.setBody(response.a().q());
                        serverResponse.setHeaders(new h_2(response.b(), response.d(), null));
                        a_2.c("Response POST (retrofit): " + serverResponse.getBody());
                    } else {
                        serverResponse.setHeaders(new h_2(response.b(), response.d(), null));
                        result.errorCode = response.b();
                        a_2.d("Response POST ERROR (retrofit): " + response.d());
                    }
                    break;
                case "MULTIPART":
                    getTried = true;
                    postTried = true;

                    List<File> files = new ArrayList<>();
                    String type = "";
                    for (Map.Entry<String, File> entry : uploadFiles.entrySet()) {
                        if (entry.getValue().exists()) {
                            files.add(entry.getValue());
                            type = entry.getKey();
                        }
                    }

                    w.b_2[] parts = new w.b_2[files.size()];
                    for (int i = 0, filesSize = files.size(); i < filesSize; i++) {
                        File file = files.get(i);
                        String filePath = StorageUtils.getMimeType(file);
                        if (filePath != null) {
                            v mimeType = v.b(filePath);
                            b0 fileBody = b0.a(mimeType, file);
                            parts[i] = w.b_2.a(type, files.get(i).getName(), fileBody);
                        }
                    }

                    h.b_2<d0> uploadCall = apiService.upload(service, headers, parts);
                    // Upload failures are only logged, without protocol fallback.
                    try {
                        response = uploadCall.m();
                        a_2.c("Response file upload is successful (retrofit): " + response.c());
                        if (response.a() != null) {
                            serverResponse.setBody(response.a().q());
                            serverResponse.setHeaders(new h_2(response.b(), response.d(), null));
                            a_2.c("Response MULTIPART (retrofit): " + serverResponse.getBody());
                        } else {
                            serverResponse.setHeaders(new h_2(response.b(), response.d(), null));
                            result.errorCode = response.b();
                            a_2.c("Response MULTIPART ERROR (retrofit): " + response.d());
                        }
                    } catch (IOException | IllegalStateException e) {
                        a_2.b(e);
                    }
                    break;
            }
        } catch (IOException e) {
            if (!retryEnabled) {
                serverResponse.setHeaders(new h_2(0, null, null));
                result.errorCode = 1555582;
                return serverResponse;
            }

            if (!sslv3Enabled && !tlsv1Enabled && !tlsv11Enabled && !tlsv12Enabled && !tlsv13Enabled && !retried) {
                retried = true;

                if (Build.VERSION.SDK_INT < 21) {
                    module.protocol = "TLSv1.2";
                } else {
                    module.protocol = "TLSv1.3";
                }
                return dispatchRequest(params);
            }

            a_2.b("Response error: " + e.getClass());

            if ((e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException
                    || e instanceof ConnectException || e instanceof ProtocolException
                    || e instanceof SocketTimeoutException) && useSslFallback) {
                if (Build.VERSION.SDK_INT >= 26) {
                    sslv3Enabled = false;
                }
                if (Build.VERSION.SDK_INT < 21) {
                    tlsv13Enabled = false;
                }
                sslErrorSeen = true;
                result.errorCode = 1555583;
                // Disable the protocol that failed and retry with the next one still enabled.
                switch (module.protocol) {
                    case "SSLv3":
                        sslv3Enabled = false;
                        break;
                    case "TLSv1":
                        tlsv1Enabled = false;
                        break;
                    case "TLSv1.1":
                        tlsv11Enabled = false;
                        break;
                    case "TLSv1.2":
                        tlsv12Enabled = false;
                        break;
                    case "TLSv1.3":
                        tlsv13Enabled = false;
                        break;
                    case "no SSL":
                        allowNoSsl = false;
                        break;
                }
                if (tlsv13Enabled) {
                    module.protocol = "TLSv1.3";
                    return executeRetrofitRequest(params, module.getUrl());
                } else if (tlsv12Enabled) {
                    module.protocol = "TLSv1.2";
                    return executeRetrofitRequest(params, module.getUrl());
                } else if (tlsv11Enabled) {
                    module.protocol = "TLSv1.1";
                    return executeRetrofitRequest(params, module.getUrl());
                } else if (tlsv1Enabled) {
                    module.protocol = "TLSv1";
                    return executeRetrofitRequest(params, module.getUrl());
                } else if (sslv3Enabled) {
                    module.protocol = "SSLv3";
                    return executeRetrofitRequest(params, module.getUrl());
                } else if (allowNoSsl) {
                    module.protocol = "no SSL";
                    return executeRetrofitRequest(params, module.getUrl());
                }
            } else {
                serverResponse.setHeaders(new h_2(0, null, null));
                result.errorCode = 1555582;
            }
        }

        if (result.errorCode >= 400 && !retried) {
            result.errorCode = 0;
            retried = true;
            return dispatchRequest(params);
        }

        if (sslErrorSeen) {
            sslErrorSeen = false;
            if (result.errorCode == 0) {
                new ConnectionRepository(context).saveSslProtocol(module.id, module.protocol);
            }
        }


        if (module.clientType == 1) {
            module.clientType = 0;
            new ConnectionRepository(context).updateClientType(module);
        }

        return serverResponse;
    }

    public void disableRetry() {
        retryEnabled = false;
    }

    public ApiResponse execute() {
        if (!isNetworkAvailable(context)) {
            result.errorCode = 1555550;
            result.connection = module;
            new ErrorHandler(context, activity).show(result);
            return result;
        }

        if (module == null)
            return result;

        if (!result.hasError()) {
            if (module.storeUrl == null || module.storeUrl.equals("") || module.storeUrl.equals("http://")) {
                result.errorCode = 1555551;
                result.connection = module;
                return result;
            }
        }

        params = addCommonParams(params);
        handleResponse(sendCurrentRequest());
        if (result.hasError() && result.errorCode == 1555577) {
            result.clear();
            module.sessionKey = null;
            params = addCommonParams(params);
            handleResponse(sendCurrentRequest());
        }
        if (result.jObj != null && !result.hasError()) {
            try {
                if (result.jObj.has("session_key")) {
                    module.sessionKey = result.jObj.getString("session_key");
                }
                if (result.jObj.has("module_version")) {
                    module.moduleVersion = result.jObj.getInt("module_version");
                }
                if (result.jObj.has("cart_version")) {
                    module.setCartVersion(result.jObj.getString("cart_version"));
                }
            } catch (JSONException e) {
                a_2.b(e);
            }

            new ConnectionRepository(context).updateConnection(module);

            result.clear();
            params = addCommonParams(params);
            if (result.jObj.has("session_key")) {
                handleResponse(sendCurrentRequest());
            }
        }

        result.connection = module;
        if (result.hasError()) {
            if (result.errorCode == 1555555 || result.errorCode == 1555575) {
                module.sessionKey = "";
                new ConnectionRepository(context).updateConnection(module);
            }
            if (showErrorDialog) {
                new ErrorHandler(context, activity).show(result);
            }
        }

        return result;
    }

    private void parseResponse(String string) {
        string = StringUtils.cleanResponse(string);
        if (string.isEmpty()) {
            result.errorCode = 1555553;
            return;
        }

        result.str = string;
        String module_response = string;

        boolean is_module_response_exist = false;
        try {
            String jsonChar = String.valueOf(string.charAt(0));
            if (jsonChar.equals("[")) {
                JSONArray jArr = new JSONArray(string);
                module_response = jArr.get(0).toString();
                result.jArr = jArr;
                result.jObj = null;
            } else if (jsonChar.equals("{")) {
                JSONObject jObj = new JSONObject(string);
                if (jObj.has("0")) {
                    module_response = jObj.get("0").toString();
                }
                result.jObj = jObj;
                result.jArr = null;
                is_module_response_exist = jObj.has("module_response");
            }
        } catch (JSONException e) {
            a_2.b(e);
            return;
        }


        if (module_response.equals("module_disabled")) {
            result.errorCode = 1555567;
        } else if (module_response.equals("old_module")) {
            result.errorCode = 1555572;
        } else if (module_response.equals("old_bridge")) {
            result.errorCode = (module.connectionType == 0) ? 1555572 : 1555554;
        } else if (module_response.equals("auth_error")) {
            result.errorCode = 1555555;
        } else if (module_response.equals("service_auth_error")) {
            result.errorCode = 1555564;
        } else if (module_response.equals("connection_error")) {
            result.errorCode = 1555556;
        } else if (module_response.equals("unknown_cart_error")) {
            result.errorCode = 1555557;
        } else if (module_response.equals("bad_session_key") || result.jObj != null && result.jObj.has("bad_session_key")) {
            result.errorCode = 1555577;
        } else if (module_response.equals("action_forbidden")) {
            result.errorCode = 1555578;
        } else if (module_response.equals("user_disabled")) {
            result.errorCode = 1555580;
        } else if (!is_module_response_exist && !"[\"\"]".equals(result.str) && MainApp.maxItems <= module.moduleVersion) {
            result.errorCode = 1555581;
        }
    }

    // After a retry the other HTTP client is used.
    private ServerResponse dispatchRequest(RequestParams params) {
        if (retried && module.clientType == 1)
            return executeRetrofitRequest(params, module.getUrl());
        else if (retried)
            return executeIonRequest(params, module.getUrl());
        else if (module.clientType == 1)
            return executeIonRequest(params, module.getUrl());
        return executeRetrofitRequest(params, module.getUrl());
    }

    public void setUseSslFallback(boolean enable) {
        useSslFallback = enable;
    }

    boolean checkNewConnector() {
        String shortUrl = "/index.php?fc=module&module=bridgeconnector&controller=mobassistantconnector";
        String installationUrl = module.storeUrl + shortUrl;
        String scheme;
        if (!module.protocol.equals("no SSL")) {
            scheme = "https://" + installationUrl;
        } else {
            scheme = "http://" + installationUrl;
        }

        a_2.c("Check existing new connector by url -> " + scheme);
        int responseCode;
        try {
            final URL url = new URL(scheme);
            final URLConnection urlConnection = url.openConnection();
            ((HttpURLConnection) urlConnection).setRequestMethod("HEAD");
            ((HttpURLConnection) urlConnection).setConnectTimeout(45000);
            ((HttpURLConnection) urlConnection).setReadTimeout(45000);
            responseCode = ((HttpURLConnection) urlConnection).getResponseCode();

            a_2.c("Response code -> " + responseCode);

            return responseCode >= HttpURLConnection.HTTP_OK &&
                    responseCode <= 299;
        } catch (IOException e) {
            a_2.b(e);
        }
        return false;
    }

    public RequestParams addCommonParams(RequestParams params) {
        if (params == null) {
            params = new RequestParams();
        }

        if (module.hasSessionKey()) {
            params.put("key", module.sessionKey);
            params.remove("hash");
        } else {
            params.put("hash", module.getHash());
            params.remove("key");
        }

        params.put(SettingsHelper.getShopIdKey(module), StringUtils.toStringValue(module.shopId));
        params.put("currency_code", module.currencyCode);
        params.put("app_ver_code", "" + StringUtils.getAppVersionCode(context));

        return params;
    }

    private void handleResponse(ServerResponse response) {
        processResponse(response, params);
    }

    private void processResponse(ServerResponse response, RequestParams params) {
        if (response == null)
            return;
        try {
            handleServerError(response.getHeaders().a(), response.getBody(), response.getException());
            if ((result.errorStr == null && result.jArr == null && result.jObj == null
                    || 1555581 == result.errorCode) && retryEnabled) {
                if (postTried || HttpURLConnection.HTTP_BAD_METHOD == response.getHeaders().a()) {
                    if (!getTried && TextUtils.isEmpty(requestMethod)) {
                        module.setRequestMethod("GET");
                        response = retryWithParams(params);
                    }
                } else {
                    if (TextUtils.isEmpty(requestMethod)) {
                        module.setRequestMethod("POST");
                        response = retryWithParams(params);
                    }
                }
                if (response == null)
                    return;
            }

            result.setResponseMessage(response.getHeaders().c());
            result.setResponseCode(response.getHeaders().a());
        } catch (Exception e) {
            result.errorCode = 1555576;
            a_2.b(e);
        }
        a_2.c("mServerResponseResult.jObj: " + (result.jObj != null ? result.jObj.toString() : "null"));
        a_2.c("mServerResponseResult.jArr: " + (result.jArr != null ? result.jArr.toString() : "null"));
        a_2.c("mServerResponseResult.str: " + (result.str != null ? result.str : "null"));
        a_2.c("mServerResponseResult.errorStr: " + (result.errorStr != null ? result.errorStr : "null"));
        a_2.c("mServerResponseResult.errorCode: " + result.errorCode);
        a_2.c("mServerResponseResult.errorMessage: " + result.getErrorMessage());
    }

    private void handleServerError(int statusCode, String body, Exception e) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_NOT_FOUND:
                if (module.connectionType == 0) {
                    result.errorCode = 1555573;
                } else {
                    result.errorCode = 1555574;
                }
                result.errorCode = statusCode;
                return;
        }

        if (body != null) {
            parseResponse(body);
        }

        if (result.errorCode != 0) {
            return;
        }

        if (e != null) {
            result.errorStr = e.getMessage();
        } else if (body != null && body.isEmpty()) {
            result.errorCode = 1555553;
        } else if (body == null) {
            result.errorCode = 1555552;
        }
    }

    public void cancelRequest() {
        if (call != null)
            call.cancel();
    }

    // The flag has no effect.
    public ModuleConnector setIgnored(boolean ignored) {
        return this;
    }
}
