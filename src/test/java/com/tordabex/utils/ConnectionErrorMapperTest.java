/*
 * Checks that ConnectionErrorMapper.getErrorStringResId turns app codes and HTTP status codes into
 * string resources, and resolves them through the application's resources so the English texts can
 * be compared.
 */
package com.tordabex.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorMapperTest {

    private String text(int code) {
        Context context = RuntimeEnvironment.getApplication();
        // An unmapped code such as 418 must still give a valid resource id, the generic one, or
        // getString throws.
        return context.getString(ConnectionErrorMapper.getErrorStringResId(code));
    }

    @Test
    public void mapsAppAndHttpCodesToTheirTexts() {
        assertEquals("Wrong login or password", text(1555555));
        // Two different app codes share one text.
        assertEquals(text(1555555), text(1555575));
        assertEquals("The connector module was not found or is too old", text(404));
        assertEquals("No internet connection", text(1555550));
        assertEquals("Unknown connection error", text(418));
    }
}
