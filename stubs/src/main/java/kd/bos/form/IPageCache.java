/* Stand-in for the host platform (stubs/): a page's cache of strings. */
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);
}
