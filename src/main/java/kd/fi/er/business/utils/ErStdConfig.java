package kd.fi.er.business.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The expense module's standard configuration: text values by key in t_er_stdconfig.
 */
public final class ErStdConfig {

    private ErStdConfig() {
    }

    /**
     * The configured value of the key, trimmed, or null when it is not configured.
     */
    public static String get(String key) {
        // Reads the first matching row on route "er". No row, or a null value, gives null.
        String value = DB.query(DBRoute.of("er"), "select fvalue from t_er_stdconfig where fkey = ?", new Object[] {key},
                rs -> rs.next() ? rs.getString(1) : null);
        // A blank value trims to "", not null, so callers must test for empty as well.
        return value == null ? null : value.trim();
    }
}
