/*
 * Sends parameter requests to a store connection's URL through either a Retrofit/OkHttp client or
 * the Ion client, turns each reply into an ApiResponse holding parsed JSON, raw text and numeric
 * error codes, and retries with another HTTP method, the other client or an older TLS version when
 * a request fails. The entry points execute() and checkVersion() build parameters and call
 * dispatchRequest, which picks a client from module.clientType and the retried flag; every reply
 * then passes through processResponse, handleServerError and parseResponse into the shared result
 * field. The retried, postTried, getTried and TLS enable flags only ever change one way, so they
 * persist for the life of an instance. setModule must be called before any request, and the
 * connection's protocol, session key, request method and client type are rewritten along the way
 * and saved through ConnectionRepository. Every request blocks the calling thread.
 */
package com.tordabex.connection;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.notification.PushNotifications;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StorageUtils;
import com.tordabex.utils.StringUtils;
import com.google.android.gms.security.ProviderInstaller;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import timber.log.Timber;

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

    /**
     * Cleared by the TLS fallback in executeRetrofitRequest when the protocol that failed was "no
     * SSL"; nothing here sets it back to true.
     */
    public boolean allowNoSsl = true;
    /**
     * Resolved from the application singleton when the object is built, so requests, preferences
     * and repositories never depend on the Activity, which only parents error dialogs.
     */
    Context context = MainApp.getInstance().getApplicationContext();
    Activity activity;
    /**
     * Connection being talked to; its URL, hash and session key feed every request, and its
     * protocol, clientType, sessionKey and moduleVersion are overwritten by the request and
     * fallback logic.
     */
    private Connection module;
    private boolean showErrorDialog = true;
    /**
     * When true, handshake, connect, protocol and timeout failures on the Retrofit path step down
     * through TLS versions, and the first Ion failure resets the protocol to the newest TLS
     * version for the platform.
     */
    private boolean useSslFallback = false;
    /**
     * Parameters for execute(); addCommonParams adds the credential and shop fields to this same
     * object before each send.
     */
    private RequestParams params = new RequestParams();
    /**
     * Set by retryWithParams when a re-dispatched request returns null, which makes
     * fetchModuleVersion stop before reading result.
     */
    private boolean aborted = false;
    /**
     * postTried and getTried mark the methods already attempted; processResponse and the Ion
     * timeout handler use them to pick the other method. They are set only after a request
     * returns, or before it runs on the Retrofit path.
     */
    private boolean postTried = false;
    private boolean getTried = false;
    /**
     * One flag per protocol, each cleared once that protocol has failed; the Retrofit fallback
     * always retries with the highest version still enabled, and when all five are off it makes
     * one last attempt on the newest version.
     */
    private boolean sslv3Enabled = true;
    private boolean tlsv1Enabled = true;
    private boolean tlsv11Enabled = true;
    private boolean tlsv12Enabled = true;
    private boolean tlsv13Enabled = true;
    /**
     * Once true, dispatchRequest switches to the other client, and the status-code retries at the
     * end of both execute methods are skipped, so each of them happens at most once per instance.
     */
    private boolean retried = false;
    /**
     * Cleared by disableRetry; turns off the GET/POST switch in processResponse and makes any
     * IOException on the Retrofit path end in code 1555582 at once.
     */
    private boolean retryEnabled = true;
    /**
     * Marks that the TLS fallback ran, so that the call which finally succeeds stores the working
     * protocol for this connection.
     */
    private boolean sslErrorSeen = false;
    /**
     * Parameter map for Retrofit calls; rebuilt from params on every Retrofit request, and for
     * non-POST methods the query pairs from the URL are added to it.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Collects the error code, parsed JSON, text and status across the nested retries of one
     * public call; retryWithParams and setParamsAndReset replace it, and the request methods clear
     * it.
     */
    private ApiResponse result = new ApiResponse();
    /**
     * Explicit method override ("GET", "POST" or "MULTIPART"); when empty,
     * module.getRequestMethod() decides. The Ion timeout handler also writes it, which stops
     * processResponse from switching the module's method later.
     */
    private String requestMethod;
    /**
     * Read only for MULTIPART requests, which iterate over it, so setUploadFiles must come before
     * such a request.
     */
    private Map<String, File> uploadFiles;
    /**
     * Holds the most recent Retrofit GET or POST call so cancelRequest can reach it; the multipart
     * upload call and Ion requests are never stored here.
     */
    private Call<ResponseBody> call;

    public ModuleConnector() {
    }

    /**
     * The activity is passed to ErrorHandler when a dialog is shown; without it only the
     * application context is available.
     */
    public ModuleConnector(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false when the connectivity service is missing, there is no active network, or the
     * active network is not available and not connecting, so a network still connecting counts as
     * available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return false;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Suffix match is case sensitive: "a.jpeg" gives "image/jpeg", while "a.JPG" or "a.webp" give
     * an empty type, which is then passed to Ion as is.
     */
    private static String getImageMimeType(String path) {
        if (path.endsWith(".jpg") || path.endsWith(".jpeg"))
            return "image/jpeg";
        if (path.endsWith(".png"))
            return "image/png";
        if (path.endsWith(".gif"))
            return "image/gif";
        return "";
    }

    /**
     * Builds its own parameter set rather than using params. Connection type 1 always sends
     * call_function "test_config" with the plain hash; other types send the session key and, for
     * "get_version" only, a version-check hash. An auth failure on "get_version" re-runs the
     * method once as "test_config", and that second run cannot recurse again because its function
     * name no longer matches.
     */
    private void fetchModuleVersion(String callFunction) {
        Timber.i("Get module version");
        int versionCode = 0;
        String sessionKey = "";

        // Returning here leaves result exactly as it was, because it is cleared only after this
        // check.
        if (module == null || module.storeUrl.isEmpty()) {
            Timber.w("getModuleVersion: connection == null or store_url isEmpty");
            return;
        }

        // Clears earlier codes so a stale error from a previous request cannot trigger the retry
        // checks below.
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
        rp.put("registration_id", PushNotifications.PushSettingsHelper.getFcmToken());

        // The same rp object is passed on, so a GET/POST retry inside processResponse resends
        // these parameters rather than the params field.
        ServerResponse response = dispatchRequest(rp);
        processResponse(response, rp);

        if (aborted)
            return;

        if (callFunction.equals("get_version")) {
            // 1555555 is the code parseResponse sets for "auth_error"; either this code or 1555575
            // makes the call repeat as "test_config" with the plain hash.
            if (result.errorCode == 1555555 || result.errorCode == 1555575) {
                fetchModuleVersion("test_config");
                return;
            }
        }

        // 1555580 is the "user_disabled" code; returning here leaves the stored connection
        // untouched.
        if (callFunction.equals("get_version") && result.errorCode == 1555580) {
            return;
        }

        // Array replies and unparsable bodies leave json null, so the stored version and session
        // key are not touched.
        if (result.json == null) {
            return;
        }
        try {
            if (result.json.has("module_version")) {
                String moduleVersionString = result.json.getString("module_version");
                // A value such as "$Revision: 42 $" becomes "42" before parseRevision; an empty
                // string or the literal "null" goes to parseRevision unchanged.
                if (moduleVersionString != null && !moduleVersionString.equals("null") && !moduleVersionString.isEmpty()) {
                    moduleVersionString = moduleVersionString.replace("$", "").replace("Revision:", "").trim();
                }
                versionCode = ModuleUpdateChecker.parseRevision(moduleVersionString);
            }

            if (result.json.has("session_key")) {
                sessionKey = result.json.getString("session_key");
            }

            if (result.json.has("cart_version")) {
                module.setVersion(result.json.getString("cart_version"));
            }

        } catch (JSONException e) {
            Timber.e(e);
        }

        // Missing keys or a JSONException leave the defaults, so the version becomes 0 and the
        // session key "" in the saved connection.
        module.moduleVersion = versionCode;
        module.sessionKey = sessionKey;
        new ConnectionRepository(context).updateConnection(module);
    }

    /**
     * A string is valid when it parses as a JSON object or, failing that, as an array: "[1]" and
     * "{}" give true, "abc" and null give false.
     */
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

    /**
     * Builds the OkHttp client for a Retrofit request. The stored protocol preference for this
     * connection id is rewritten from "SSL" or "SSLv2" to "SSLv3". The platform's default trust
     * store must yield exactly one X509TrustManager; anything else throws, and every exception
     * here is logged and ends in a null return. All three timeouts are 60 seconds.
     */
    private OkHttpClient buildHttpClient() {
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
                Timber.e("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            // With "no SSL" the client keeps OkHttp's default socket factory and the protocol is
            // left as it is.
            if (module.protocol.equals("no SSL")) {
                return builder.build();
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            // "Auto" is replaced in the connection object itself, TLSv1.2 below API 21 and TLSv1.3
            // from API 21 on, so later requests and the fallback see a concrete version.
            if (module.protocol.equals("Auto")) {
                if (Build.VERSION.SDK_INT < 21) {
                    module.protocol = "TLSv1.2";
                } else {
                    module.protocol = "TLSv1.3";
                }
            }
            TlsSocketFactory socketFactory = new TlsSocketFactory(trustManagers, module.protocol);
            builder.sslSocketFactory(socketFactory, trustManager);
            return builder.build();
        } catch (Exception t) {
            Timber.e(t);
        }
        return null;
    }

    /**
     * Sends the params field, unlike the other callers of dispatchRequest, which pass their own
     * parameter set.
     */
    private ServerResponse sendCurrentRequest() {
        return dispatchRequest(params);
    }

    /**
     * Configures the SSL middleware of Ion's shared default client, so the setting applies to
     * every Ion request made after it. It uses an SSLContext for the connection's protocol
     * (resolving "Auto" as buildHttpClient does), the platform trust managers and the default
     * hostname verifier, and asks Play services to update the security provider first. Any failure
     * is only logged, and the request then runs with whatever settings Ion already had.
     */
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
            Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setSSLContext(sslContext);
            Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setTrustManagers(defaultTrustManagers);
            Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception t) {
            Timber.e(t);
        }
    }

    /**
     * Unlike setParamsAndReset, this also refreshes the headers map, although
     * executeRetrofitRequest rebuilds it from the parameters anyway.
     */
    public void setParams(RequestParams params) {
        this.params = params;
        this.headers = params.toMap();
    }

    /**
     * GET appends the parameters to the URL after "&", so the URL must already carry a query; POST
     * sends them as form fields; MULTIPART sends the first value of each key plus every upload
     * file that exists. Each branch waits on the Ion future, and a method name outside these three
     * leaves response null, which yields a response with status 0.
     */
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
        Timber.i("Request url (ION): " + url + "&" + postUrlParams);
        Timber.i("HTTP request method (ION): " + method);
        Response<String> response = null;

        try {
            installPermissiveSsl();
            switch (method) {
                case "GET":
                    Builders.Any.B requestbuilder = Ion.with(context).load("GET", url + "&" + postUrlParams);
                    requestbuilder.setTimeout(60000);
                    response = requestbuilder.asString().withResponse().get();
                    getTried = true;
                    break;
                case "POST":
                    Builders.Any.B postRequestbuilder = Ion.with(context).load("POST", url);
                    postRequestbuilder.setTimeout(60000);
                    response = postRequestbuilder.setBodyParameters(params.toMultimap()).asString().withResponse().get();
                    postTried = true;
                    break;
                case "MULTIPART":
                    Builders.Any.B uploadRequestbuilder = Ion.with(context).load(url);
                    uploadRequestbuilder.setTimeout(60000);
                    for (Map.Entry<String, List<String>> stringEntry : params.toMultimap().entrySet()) {
                        uploadRequestbuilder.setMultipartParameter(stringEntry.getKey(), stringEntry.getValue().get(0));
                    }
                    for (Map.Entry<String, File> fileEntry : uploadFiles.entrySet()) {
                        if (fileEntry.getValue().exists()) {
                            uploadRequestbuilder.setMultipartFile(fileEntry.getKey(), getImageMimeType(fileEntry.getValue().getName()),
                                    fileEntry.getValue());
                        }
                    }
                    response = uploadRequestbuilder.asString().withResponse().get();
                    getTried = true;
                    postTried = true;
            }
        } catch (InterruptedException | ExecutionException t) {
            // After a timeout with a method still untried, requestMethod is switched and the
            // request re-dispatched without setting retried. Because the tried flags are set only
            // after a request returns, a timed-out POST still counts as untried; with both flags
            // false, GET is chosen since it is assigned last.
            Timber.e("ION - t.getCause(): " + (t.getCause() != null ? t.getCause() : "null"));
            if ((t.getCause() instanceof TimeoutException ||
                    ("java.util.concurrent.TimeoutException (ION)").equals(t.getMessage())) && (!postTried || !getTried)) {
                if (!postTried)
                    requestMethod = "POST";
                if (!getTried)
                    requestMethod = "GET";

                return dispatchRequest(params);
            }

            // Any other failure gets one re-dispatch with retried set, which makes dispatchRequest
            // choose the client not used for this attempt; with useSslFallback the protocol is
            // first reset to the newest TLS version.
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
            serverResponse.setBody(response.getResult());
            serverResponse.setException(response.getException());
            serverResponse.setHeaders(response.getHeaders());
        } else {
            serverResponse.setHeaders(new HeadersResponse(0, null, null));
        }

        // Looks at a code already held in result from earlier processing; Ion responses do not set
        // errorCode here.
        if (result.errorCode >= 400 && !retried) {
            result.errorCode = 0;
            retried = true;
            return dispatchRequest(params);
        }

        // Records Ion as the client that last finished a request; executeRetrofitRequest sets the
        // value back to 0, and dispatchRequest starts with the client recorded here.
        if (module.clientType == 0) {
            module.clientType = 1;
            new ConnectionRepository(context).updateClientType(module);
        }

        return serverResponse;
    }

    /**
     * Starts from a fresh ApiResponse, so codes from the failed attempt are dropped. Status 200 is
     * passed so the 404 branch of handleServerError is skipped; the real status is copied later by
     * processResponse.
     */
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

    /**
     * Only the result and params are replaced; headers keep their old contents until the next
     * Retrofit request rebuilds them.
     */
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

    /**
     * The error dialog depends on showErrorDialog, and the connection is attached to the result
     * whatever the outcome.
     */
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
        retrofit2.Response<ResponseBody> response;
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

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.client(buildHttpClient());
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(ScalarsConverterFactory.create());
            apiService = builder.build().create(ApiService.class);
        } catch (Exception e) {
            e.printStackTrace();
            serverResponse.setHeaders(new HeadersResponse(0, null, null));
            result.errorCode = 1555584;
            Timber.e(e);
            return serverResponse;
        }

        // These escaped strings are used only in the log line below; the maps passed to the calls
        // are not escaped.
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
        Timber.i("Request url (retrofit): " + baseUrl + "/" + service + "?" + urlParams.toString() + headerParams.toString());
        Timber.i("Request method (retrofit): " + method);
        Timber.i("Request protocol (retrofit): " + module.protocol);

        // Retrofit gives a null body for non-2xx replies, so the HTTP status is copied into
        // errorCode; a 404, for example, becomes 404 and triggers the single retry further down.
        try {
            switch (method) {
                case "GET":
                    getTried = true;
                    call = apiService.get(service, headers);
                    response = call.execute();
                    if (response.body() != null) {
                        serverResponse.setHeaders(new HeadersResponse(response.code(), response.message(), null));
                        serverResponse.setBody(response.body().string());
                        Timber.i("Response GET (retrofit): " + serverResponse.getBody());
                    } else {
                        serverResponse.setHeaders(new HeadersResponse(response.code(), response.message(), null));
                        result.errorCode = response.code();
                        Timber.w("Response GET ERROR (retrofit): " + response.message());
                    }
                    break;
                case "POST":
                    postTried = true;
                    call = apiService.post(service, urlParamsMap, headers);
                    response = call.execute();
                    if (response.body() != null) {
                        serverResponse.setBody(response.body().string());
                        serverResponse.setHeaders(new HeadersResponse(response.code(), response.message(), null));
                        Timber.i("Response POST (retrofit): " + serverResponse.getBody());
                    } else {
                        serverResponse.setHeaders(new HeadersResponse(response.code(), response.message(), null));
                        result.errorCode = response.code();
                        Timber.w("Response POST ERROR (retrofit): " + response.message());
                    }
                    break;
                case "MULTIPART":
                    getTried = true;
                    postTried = true;

                    // Each existing file goes under its own key; a file of unknown type is left out.
                    List<MultipartBody.Part> parts = new ArrayList<>();
                    for (Map.Entry<String, File> entry : uploadFiles.entrySet()) {
                        File file = entry.getValue();
                        String mime = file.exists() ? StorageUtils.getMimeType(file) : null;
                        if (mime != null) {
                            MediaType mimeType = MediaType.parse(mime);
                            RequestBody fileBody = RequestBody.create(mimeType, file);
                            parts.add(MultipartBody.Part.createFormData(entry.getKey(), file.getName(), fileBody));
                        }
                    }

                    Call<ResponseBody> uploadCall = apiService.upload(service, headers, parts.toArray(new MultipartBody.Part[0]));
                    // Upload failures are only logged, without protocol fallback.
                    try {
                        response = uploadCall.execute();
                        Timber.i("Response file upload is successful (retrofit): " + response.isSuccessful());
                        if (response.body() != null) {
                            serverResponse.setBody(response.body().string());
                            serverResponse.setHeaders(new HeadersResponse(response.code(), response.message(), null));
                            Timber.i("Response MULTIPART (retrofit): " + serverResponse.getBody());
                        } else {
                            serverResponse.setHeaders(new HeadersResponse(response.code(), response.message(), null));
                            result.errorCode = response.code();
                            Timber.i("Response MULTIPART ERROR (retrofit): " + response.message());
                        }
                    } catch (IOException | IllegalStateException e) {
                        Timber.e(e);
                    }
                    break;
            }
        } catch (IOException e) {
            // With retries disabled, every IOException ends as 1555582 with status 0 and no
            // fallback.
            if (!retryEnabled) {
                serverResponse.setHeaders(new HeadersResponse(0, null, null));
                result.errorCode = 1555582;
                return serverResponse;
            }

            // All five protocols already failed: one last attempt is made on the newest TLS
            // version, through the other client because retried is now set.
            if (!sslv3Enabled && !tlsv1Enabled && !tlsv11Enabled && !tlsv12Enabled && !tlsv13Enabled && !retried) {
                retried = true;

                if (Build.VERSION.SDK_INT < 21) {
                    module.protocol = "TLSv1.2";
                } else {
                    module.protocol = "TLSv1.3";
                }
                return dispatchRequest(params);
            }

            Timber.e("Response error: " + e.getClass());

            // Only these exception types, and only with useSslFallback on, lead to a protocol
            // step-down; any other IOException gets code 1555582.
            if ((e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException
                    || e instanceof ConnectException || e instanceof ProtocolException
                    || e instanceof SocketTimeoutException) && useSslFallback) {
                // SSLv3 is ruled out from API 26 on and TLSv1.3 below API 21, whichever protocol
                // failed.
                if (Build.VERSION.SDK_INT >= 26) {
                    sslv3Enabled = false;
                }
                if (Build.VERSION.SDK_INT < 21) {
                    tlsv13Enabled = false;
                }
                sslErrorSeen = true;
                result.errorCode = 1555583;
                // Disable the protocol that failed and retry with the next TLS version still enabled.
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
                // The recursive call clears result first, so 1555583 survives only if no version
                // works. Example on API 28: TLSv1.3 fails, so TLSv1.2 is tried, then TLSv1.1, then
                // TLSv1. The recursion uses module.getUrl(), not the url argument.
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
                }
            } else {
                serverResponse.setHeaders(new HeadersResponse(0, null, null));
                result.errorCode = 1555582;
            }
        }

        // HTTP errors from 400 up get one more attempt on the other client, with the code reset so
        // the retry starts clean.
        if (result.errorCode >= 400 && !retried) {
            result.errorCode = 0;
            retried = true;
            return dispatchRequest(params);
        }

        // Runs in whichever call reaches this point with a clean code after a fallback; the flag
        // is cleared so outer frames do not save the protocol again.
        if (sslErrorSeen) {
            sslErrorSeen = false;
            if (result.errorCode == 0) {
                new ConnectionRepository(context).saveSslProtocol(module.id, module.protocol);
            }
        }


        // Records Retrofit as the client that last finished a request, the counterpart of the
        // update in executeIonRequest.
        if (module.clientType == 1) {
            module.clientType = 0;
            new ConnectionRepository(context).updateClientType(module);
        }

        return serverResponse;
    }

    public void disableRetry() {
        retryEnabled = false;
    }

    /**
     * Without a network, the error dialog is shown even if showErrorDialog is false. The store URL
     * check is skipped when result already carries an error from earlier use of this instance.
     */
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
        // 1555577 is the bad-session-key code: the key is dropped so addCommonParams sends the
        // hash instead, and the request is sent once more.
        if (result.hasError() && result.errorCode == 1555577) {
            result.clear();
            module.sessionKey = null;
            params = addCommonParams(params);
            handleResponse(sendCurrentRequest());
        }
        // On success, the session key, version (read as an int here, not through parseRevision)
        // and cart version are copied into the connection and saved before the follow-up request.
        if (result.json != null && !result.hasError()) {
            try {
                if (result.json.has("session_key")) {
                    module.sessionKey = result.json.getString("session_key");
                }
                if (result.json.has("module_version")) {
                    module.moduleVersion = result.json.getInt("module_version");
                }
                if (result.json.has("cart_version")) {
                    module.setVersion(result.json.getString("cart_version"));
                }
            } catch (JSONException e) {
                Timber.e(e);
            }

            new ConnectionRepository(context).updateConnection(module);

            result.clear();
            // Rebuilding the common parameters replaces the hash with the session key stored
            // above, if hasSessionKey accepts it.
            params = addCommonParams(params);
            if (result.json.has("session_key")) {
                handleResponse(sendCurrentRequest());
            }
        }

        result.connection = module;
        if (result.hasError()) {
            // After an auth error the stored session key is emptied, so the next request
            // authenticates with the hash.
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

    /**
     * The cleaned body sets result.str. A body starting with "[" becomes jArr and its first
     * element is matched; one starting with "{" becomes json, and its "0" value, if present, is
     * matched; any other body is matched whole. A JSON parse error is only logged and leaves no
     * code. The matched text maps to a fixed error code; "bad_session_key" also matches as a key
     * of the object.
     */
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
                result.json = null;
            } else if (jsonChar.equals("{")) {
                JSONObject jObj = new JSONObject(string);
                if (jObj.has("0")) {
                    module_response = jObj.get("0").toString();
                }
                result.json = jObj;
                result.jArr = null;
                is_module_response_exist = jObj.has("module_response");
            }
        } catch (JSONException e) {
            Timber.e(e);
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
        } else if (module_response.equals("bad_session_key") || result.json != null && result.json.has("bad_session_key")) {
            result.errorCode = 1555577;
        } else if (module_response.equals("action_forbidden")) {
            result.errorCode = 1555578;
        } else if (module_response.equals("user_disabled")) {
            result.errorCode = 1555580;
        } else if (!is_module_response_exist && !"[\"\"]".equals(result.str) && MainApp.moduleResponseMinVersion <= module.moduleVersion) {
            result.errorCode = 1555581;
        }
    }

    // After a retry the other HTTP client is used.
    private ServerResponse dispatchRequest(RequestParams params) {
        // Without a retry, clientType 0 goes to Retrofit and 1 to Ion; with retried set the
        // mapping is swapped. Because each client sets clientType on completion, the client that
        // finished last is tried first next time.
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

    /**
     * Sends a HEAD request to a fixed path under the store URL, over https unless the protocol is
     * "no SSL", with 45-second connect and read timeouts. Any 2xx status gives true; other
     * statuses and IOExceptions give false. A plain HttpURLConnection is used, so neither the
     * Retrofit nor the Ion settings apply.
     */
    boolean checkNewConnector() {
        String shortUrl = "/index.php?fc=module&module=bridgeconnector&controller=mobassistantconnector";
        String installationUrl = module.storeUrl + shortUrl;
        String scheme;
        if (!module.protocol.equals("no SSL")) {
            scheme = "https://" + installationUrl;
        } else {
            scheme = "http://" + installationUrl;
        }

        Timber.i("Check existing new connector by url -> " + scheme);
        int responseCode;
        try {
            final URL url = new URL(scheme);
            final URLConnection urlConnection = url.openConnection();
            ((HttpURLConnection) urlConnection).setRequestMethod("HEAD");
            ((HttpURLConnection) urlConnection).setConnectTimeout(45000);
            ((HttpURLConnection) urlConnection).setReadTimeout(45000);
            responseCode = ((HttpURLConnection) urlConnection).getResponseCode();

            Timber.i("Response code -> " + responseCode);

            return responseCode >= HttpURLConnection.HTTP_OK &&
                    responseCode <= 299;
        } catch (IOException e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * Mutates and returns the same object, creating one when given null. Exactly one of "key" and
     * "hash" remains: the session key when the connection has one, otherwise the hash. The shop id
     * parameter name comes from SettingsHelper for this connection.
     */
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

    /**
     * Processes against the params field, so a method switch retries with the parameters execute()
     * sent.
     */
    private void handleResponse(ServerResponse response) {
        processResponse(response, params);
    }

    /**
     * When nothing was parsed and no error text exists, or the code is 1555581, and retries are
     * enabled, the method is switched once unless requestMethod forces one. After a POST or a 405
     * reply, GET is tried if it has not been; otherwise POST is tried. Example: a GET returning an
     * empty body leaves json, jArr and errorStr null, so the module switches to POST and
     * retryWithParams resends. Any exception sets 1555576.
     */
    private void processResponse(ServerResponse response, RequestParams params) {
        if (response == null)
            return;
        try {
            handleServerError(response.getHeaders().code(), response.getBody(), response.getException());
            if ((result.errorStr == null && result.jArr == null && result.json == null
                    || 1555581 == result.errorCode) && retryEnabled) {
                if (postTried || HttpURLConnection.HTTP_BAD_METHOD == response.getHeaders().code()) {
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

            // The status copied here is from the last response, the retried one if a switch
            // happened.
            result.setStatusMessage(response.getHeaders().message());
            result.setStatusCode(response.getHeaders().code());
        } catch (Exception e) {
            result.errorCode = 1555576;
            Timber.e(e);
        }
        Timber.i("mServerResponseResult.jObj: " + (result.json != null ? result.json.toString() : "null"));
        Timber.i("mServerResponseResult.jArr: " + (result.jArr != null ? result.jArr.toString() : "null"));
        Timber.i("mServerResponseResult.str: " + (result.str != null ? result.str : "null"));
        Timber.i("mServerResponseResult.errorStr: " + (result.errorStr != null ? result.errorStr : "null"));
        Timber.i("mServerResponseResult.errorCode: " + result.errorCode);
        Timber.i("mServerResponseResult.errorMessage: " + result.getErrorMessage());
    }

    /**
     * A 404 ends evaluation with errorCode 404 and the body unparsed. Otherwise a code from
     * parseResponse wins; failing that, an exception message goes to errorStr, an empty body gives
     * 1555553 and a null body 1555552.
     */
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

    /**
     * Reaches only the last Retrofit GET or POST call; Ion requests and multipart uploads keep
     * running.
     */
    public void cancelRequest() {
        if (call != null)
            call.cancel();
    }

    // The flag has no effect.
    public ModuleConnector setIgnored(boolean ignored) {
        return this;
    }
}
