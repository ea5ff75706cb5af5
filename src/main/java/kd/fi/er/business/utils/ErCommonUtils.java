package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Small helpers shared by the expense services.
 */
public final class ErCommonUtils {

    private ErCommonUtils() {
    }

    /**
     * The id of a bill or base-data object, or of the id given as it is.
     *
     * @param obj a DynamicObject, a number or a numeric text; may be null
     * @return the id, or null when obj is null, empty or not an id
     */
    public static Long getPk(Object obj) {
        // A DynamicObject gives its primary key. Anything else is taken as the key itself.
        Object pk = obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : obj;
        if (pk instanceof Number) {
            // Numbers are truncated to long, e.g. 12.9 gives 12.
            return ((Number) pk).longValue();
        }
        if (pk != null && !pk.toString().trim().isEmpty()) {
            try {
                // " 123 " gives 123. Text such as "12.5" or "abc" gives null instead of throwing.
                return Long.valueOf(pk.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
