package com.tordabex.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.connection.ApiResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;

public class StringUtils {

    /**
     * The digest of the connector: lowercase hex MD5 of the UTF-8 text. The stored password is
     * hash(password); a request sends hash(login + stored password).
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // The hash sent with get_version
    public static String hashForVersionCheck(String text) {
        return hash(text);
    }

    public static String getDeviceUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    // The first Google account, "" without the accounts permission
    public static String getAccountEmail(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : "";
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The answer without surrounding blanks, a byte order mark or output in front of the JSON
     * (e.g. PHP notices). Text with no JSON, such as a bare error word, is kept.
     */
    public static String cleanResponse(String response) {
        if (response == null) {
            return "";
        }
        String text = response.replace("\uFEFF", "").trim();
        int object = text.indexOf('{');
        int array = text.indexOf('[');
        int start = object < 0 ? array : (array < 0 ? object : Math.min(object, array));
        return start > 0 ? text.substring(start) : text;
    }

    // The store address as typed, without blanks and without http:// or https://
    public static String cleanUrl(String url) {
        String cleaned = url.replaceAll("\\s", "");
        if (cleaned.startsWith("http://")) {
            cleaned = cleaned.substring(7);
        } else if (cleaned.startsWith("https://")) {
            cleaned = cleaned.substring(8);
        }
        return cleaned;
    }

    // 0 when the text is no integer
    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String toStringValue(int value) {
        return String.valueOf(value);
    }

    /**
     * Compares dotted versions part by part, missing parts as 0: -1, 0 or 1. For example "1.6.1"
     * against "1.7" gives -1.
     */
    public static int compareVersions(String first, String second) {
        String[] a = first == null ? new String[0] : first.split("\\.");
        String[] b = second == null ? new String[0] : second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? toInt(a[i]) : 0;
            int y = i < b.length ? toInt(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    // Server text with HTML markup and entities, for display
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        String text = html == null ? "" : html;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(text);
    }

    public static String toDisplayText(String html) {
        return fromHtml(html).toString();
    }

    // Whether code is one of the codes in "a|b|c"
    public static boolean isInList(String code, String list) {
        if (code == null || list == null) {
            return false;
        }
        for (String item : list.split("\\|")) {
            if (item.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the intent, or tells the user that no app can do it.
     */
    public static void startIntent(Context context, Resources resources, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, resources.getString(R.string.no_app_for_action), Toast.LENGTH_LONG).show();
        }
    }

    public static JSONArray getStores(ApiResponse response) {
        return getList(response, "stores");
    }

    public static JSONArray getCurrencies(ApiResponse response) {
        return getList(response, "currencies");
    }

    // The carriers, with their tracking statuses, of a get_carriers answer
    public static JSONArray getCarriers(ApiResponse response) {
        return getList(response, "carriers");
    }

    // The order statuses of a get_orders_statuses answer
    public static JSONArray toJsonArray(ApiResponse response) {
        return getList(response, "statuses");
    }

    /**
     * A list the connector sent: the answer itself when it is an array, else the array under key.
     * Null after an error or when there is none.
     */
    private static JSONArray getList(ApiResponse response, String key) {
        if (response == null || response.hasError()) {
            return null;
        }
        if (response.jArr != null) {
            return response.jArr;
        }
        return response.json == null ? null : response.json.optJSONArray(key);
    }
}
