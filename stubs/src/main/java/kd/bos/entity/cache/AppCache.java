// Stand-in for the host platform's application cache (kd.bos.entity.cache): an in-memory IAppCache per region.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> REGIONS = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    public static synchronized IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new AppCache());
    }

    /** Empties every region (the stand-in host calls it between scenarios). */
    public static synchronized void clearAll() {
        REGIONS.clear();
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }
}
