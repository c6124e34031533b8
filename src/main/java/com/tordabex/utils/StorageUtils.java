package com.tordabex.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.Locale;

public class StorageUtils {

    /**
     * Reads a file of the app's private storage (written with openFileOutput). Lines are joined
     * without separators. A missing or unreadable file gives "".
     */
    public static String readFile(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        try {
            InputStream in = context.openFileInput(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            in.close();
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            Logger.log("readFile " + fileName + ": " + e);
            return "";
        }
        return builder.toString();
    }

    /**
     * MIME type from the file name's extension ("photo.JPG" gives "image/jpeg"), or null when the
     * extension is unknown.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.US);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.US));
        }
        return type;
    }
}
