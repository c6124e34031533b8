// Stand-in for Cloud Firestore's FirebaseFirestore (Firebase is served by no registry here): an
// in-process document store. Documents live under their path ("users/<uid>",
// "users/<uid>/connections/<id>"); objects written with set() are stored as maps of their bean
// properties. Snapshot listeners get the current state when added and again after each change
// that touches them, on the main thread; collection listeners get the ADDED / MODIFIED / REMOVED
// changes since their last snapshot. As in the real store, the listeners hear of a write at once
// and the write's task completes later, when the backend has it (a round trip).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final long ROUND_TRIP_MS = 300;

    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    /** A registered snapshot listener and what it was last shown. */
    private class Listener implements ListenerRegistration {
        final String path;
        final boolean collection;
        final EventListener<Object> eventListener;
        Map<String, Map<String, Object>> seen;

        @SuppressWarnings("unchecked")
        Listener(String path, boolean collection, EventListener<?> eventListener) {
            this.path = path;
            this.collection = collection;
            this.eventListener = (EventListener<Object>) eventListener;
        }

        /** Posts a snapshot if what the listener watches changed since the last one. */
        void update() {
            Map<String, Map<String, Object>> now = collection ? children(path) : single(path);
            if (seen != null && seen.equals(now)) {
                return;
            }
            Object snapshot = collection
                    ? new QuerySnapshot(now, seen == null ? new HashMap<>() : seen)
                    : new DocumentSnapshot(DocumentReference.idOf(path), now.get(path));
            seen = now;
            mainThread.post(() -> {
                if (isRegistered()) {
                    eventListener.onEvent(snapshot, null);
                }
            });
        }

        boolean isRegistered() {
            synchronized (FirebaseFirestore.this) {
                return listeners.contains(this);
            }
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                listeners.remove(this);
            }
        }
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Map<String, Object>> single(String path) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (documents.containsKey(path)) {
            result.put(path, new LinkedHashMap<>(documents.get(path)));
        }
        return result;
    }

    /** The documents directly in a collection, by id. */
    synchronized Map<String, Map<String, Object>> children(String collectionPath) {
        Map<String, Map<String, Object>> result = new TreeMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String rest = entry.getKey().startsWith(prefix) ? entry.getKey().substring(prefix.length()) : null;
            if (rest != null && rest.indexOf('/') < 0) {
                result.put(rest, new LinkedHashMap<>(entry.getValue()));
            }
        }
        return result;
    }

    /** Stores (or with null, deletes) a document, tells the listeners, and acknowledges it a round trip later. */
    synchronized Task<Void> write(String path, Map<String, Object> data) {
        if (data == null) {
            documents.remove(path);
        } else {
            documents.put(path, data);
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.update();
        }
        TaskCompletionSource<Void> acknowledged = new TaskCompletionSource<>();
        mainThread.postDelayed(() -> acknowledged.setResult(null), ROUND_TRIP_MS);
        return acknowledged.getTask();
    }

    synchronized ListenerRegistration listen(String path, boolean collection, EventListener<?> eventListener) {
        Listener listener = new Listener(path, collection, eventListener);
        listeners.add(listener);
        listener.update();
        return listener;
    }

    /** Turns a value into what the store keeps: maps, lists, strings, booleans, longs, doubles. */
    @SuppressWarnings("unchecked")
    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) {
                for (Object item : (Collection<Object>) value) {
                    list.add(encode(item));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(encode(Array.get(value, i)));
                }
            }
            return list;
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    bean.put(field.getName(), encode(field.get(value)));
                } catch (IllegalAccessException ignored) {
                    // public fields are readable
                }
            }
        }
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            int start = name.startsWith("get") ? 3 : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
            if (start == 0 || name.length() == start || method.getParameterTypes().length > 0
                    || Modifier.isStatic(method.getModifiers()) || name.equals("getClass")) {
                continue;
            }
            String property = Character.toLowerCase(name.charAt(start)) + name.substring(start + 1);
            try {
                bean.put(property, encode(method.invoke(value)));
            } catch (Exception e) {
                throw new IllegalArgumentException("Could not serialize property " + property, e);
            }
        }
        return bean;
    }
}
