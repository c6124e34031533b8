/*
 * Collects the parameters of one request and hands them to whichever client sends it: as a map for
 * Retrofit, as a map of one-value lists, or as a URL-encoded query string. A LinkedHashMap keeps
 * the order in which keys were first put.
 */
package com.tordabex.connection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of one connector request, in the order they were put. A null value is kept as
 * "", since the request maps take no nulls.
 */
public class RequestParams {

    /**
     * Insertion-ordered, so the three outputs list keys in the same order.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        // Putting a key again replaces its value but keeps its first position.
        params.put(key, value == null ? "" : value);
    }

    public void remove(String key) {
        params.remove(key);
    }

    public void clear() {
        params.clear();
    }

    // A copy the caller may change
    public Map<String, String> toMap() {
        return new LinkedHashMap<>(params);
    }

    /**
     * Each key maps to a list holding its single value, as keys cannot repeat here.
     */
    public Map<String, List<String>> toMultimap() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            List<String> values = new ArrayList<>();
            values.add(entry.getValue());
            map.put(entry.getKey(), values);
        }
        return map;
    }

    // URL-encoded "k=v&k2=v2"
    @Override
    public String toString() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append("&");
                }
                // Keys and values are both encoded, so key "q" with value "a b&c" gives
                // "q=a+b%26c".
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present in Java, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
