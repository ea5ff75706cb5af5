package kd.fi.er.business.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 公共服务帮助类
 */
public class CommonServiceHelper {

    private CommonServiceHelper() {
    }

    /**
     * 获取人员所属公司：the company of the user's main position (the first position that is not a
     * part-time job, else the first position), found from its department up the org tree. Null when
     * the user is unknown, has no position, or the department belongs to no company.
     */
    public static Long getCompanyIdByUserId(Long userId) {
        // null or 0 returns null without loading the user.
        if (userId == null || userId == 0L) {
            return null;
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return null;
        }
        DynamicObjectCollection positions = user.getDynamicObjectCollection("entryentity");
        // The first position that is not part-time; else the first position; with no positions,
        // null.
        DynamicObject main = positions.stream().filter(p -> !p.getBoolean("ispartjob")).findFirst()
                .orElse(positions.isEmpty() ? null : positions.get(0));
        // A position whose dpt reads as 0 has no department to climb from.
        if (main == null || main.getLong("dpt") == 0L) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(main.getLong("dpt"));
        // The company's "id" is cast to Long; a value of another type in the map would throw.
        return company == null ? null : (Long) company.get("id");
    }
}
