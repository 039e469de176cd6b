// Stand-in for the host's event bus: hands each callback event's status and bundle to the game's
// listeners of that event.
package com.rongyao.common;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveEventBusHelper {
    /** status 1 is success, 2 failure; the bundle's "errorMessage" says why. */
    public interface Listener {
        void onEvent(int status, Bundle bundle);
    }

    private static final Map<String, List<Listener>> LISTENERS = new ConcurrentHashMap<>();

    public static void observe(String event, Listener listener) {
        LISTENERS.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void postCallbackEvent(String event, int status, Bundle bundle) {
        for (Listener listener : LISTENERS.getOrDefault(event, List.of())) {
            listener.onEvent(status, bundle);
        }
    }
}
