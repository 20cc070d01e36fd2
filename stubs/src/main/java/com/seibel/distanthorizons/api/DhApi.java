// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.DhApi: event binding and the config handle; no renderer runs, so configs stay null.
package com.seibel.distanthorizons.api;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
public final class DhApi {
    public static final EventInjector events = new EventInjector();
    private DhApi() {
    }
    public static final class Delayed {
        public static IDhApiConfig configs;
        private Delayed() {
        }
    }
    public static final class EventInjector {
        private final Map<Class<?>, List<Object>> handlers = new LinkedHashMap<>();
        public synchronized <T> void bind(Class<T> eventType, T handler) {
            handlers.computeIfAbsent(eventType, ignored -> new ArrayList<>()).add(handler);
        }
    }
}
