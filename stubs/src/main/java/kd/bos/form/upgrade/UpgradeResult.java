/* Stand-in for the host platform (stubs/): the Map-returning upgrade hooks' result. */
package kd.bos.form.upgrade;

import java.util.HashMap;
import java.util.Map;

public class UpgradeResult extends kd.bos.service.upgrade.UpgradeResult {
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", isSuccess());
        map.put("el", getEl());
        map.put("log", getLog());
        map.put("errorInfo", getErrorInfo());
        return map;
    }
}
