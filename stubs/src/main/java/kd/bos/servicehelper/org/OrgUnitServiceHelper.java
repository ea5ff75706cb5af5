/* Stand-in for the host platform (stubs/). */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {
    /**
     * The company the org belongs to: the org itself or its nearest parent that is a company
     * (bos_org.iscompany), as id, number and name; null when there is none.
     */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        for (int depth = 0; org != null && depth < 100; depth++) {
            if (org.getBoolean("iscompany")) {
                Map<String, Object> company = new HashMap<>();
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            org = org.getDynamicObject("parent");
        }
        return null;
    }

    /** The root of the organisation tree; 100000 on the platform. */
    public static long getRootOrgId() {
        return 100000L;
    }
}
