/*
 * Stand-in for the host platform (stubs/): the code rule service. Each entity has one running
 * number, kept in t_cr_coderulesn; the next number is "<entity>-" and the count in six digits.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CodeRuleServiceHelper {
    /** The next number of the entity's code rule for the object, in the given org. */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        // Ignores dataEntity and orgId; the platform's rule can use both.
        Long last = DB.query(DBRoute.of("sys"), "select fsn from t_cr_coderulesn where fentity = ?", new Object[]{entityNumber},
                rs -> rs.next() ? rs.getLong(1) : null);
        long next = last == null ? 1L : last + 1L;
        if (last == null) {
            DB.update(DBRoute.of("sys"), "insert into t_cr_coderulesn(fentity, fsn) values (?, ?)", new Object[]{entityNumber, next});
        } else {
            DB.update(DBRoute.of("sys"), "update t_cr_coderulesn set fsn = ? where fentity = ?", new Object[]{next, entityNumber});
        }
        return String.format("%s-%06d", entityNumber, next);
    }
}
