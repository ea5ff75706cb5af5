/* Stand-in for the host platform (stubs/): returns the given text, formatted when arguments are given. */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /**
     * This stub ignores the key and app and returns the given text, unlike the platform, which
     * looks it up by key.
     */
    public static String loadKDString(String text, String key, String app, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String app) {
        return new LocaleString(text);
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
