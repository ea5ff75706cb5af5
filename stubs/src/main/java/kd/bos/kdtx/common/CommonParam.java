/* Stand-in for the host platform (stubs/): the parameters a distributed transaction passes to each branch, by name. */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public Object get(String key) {
        return super.get(key);
    }
}
