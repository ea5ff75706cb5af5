package kd.fi.er.business.invoicecloud.cache.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared cache of the expense module, values kept by region and key (the region "er_cas_wb"
 * holds the source bills being refunded or re-noted). Held in-process: every caller in this
 * process sees the same values.
 */
public final class ErCacheUtils {
    /**
     * Regions are created on first put and never removed; a value lives until it is removed or the
     * process ends.
     */
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    private ErCacheUtils() {
    }

    /**
     * The value kept under the key in the region, or null when there is none or it is not of
     * the given type.
     */
    public static <T> T get(String region, String key, Class<T> type) {
        Map<String, Object> values = REGIONS.get(region);
        Object value = values == null ? null : values.get(key);
        // isInstance is false for null, so a missing key and a value of another type both return
        // null and cannot be told apart.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /** Keeps the value under the key in the region, replacing any earlier value. */
    public static void put(String region, String key, Object value) {
        // computeIfAbsent creates a region atomically, so two first puts to one region share the
        // same map. ConcurrentHashMap rejects a null value with an exception.
        REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>()).put(key, value);
    }

    /** Keeps the value under the key in the region unless one is kept there; true when it was kept. */
    public static boolean putIfAbsent(String region, String key, Object value) {
        // Atomic, so when callers race for one key only one gets true. A null value throws.
        return REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>()).putIfAbsent(key, value) == null;
    }

    /** Removes the key from the region. */
    public static void remove(String region, String key) {
        Map<String, Object> values = REGIONS.get(region);
        if (values != null) {
            // Removing a region's last key leaves the region's empty map in place.
            values.remove(key);
        }
    }
}
