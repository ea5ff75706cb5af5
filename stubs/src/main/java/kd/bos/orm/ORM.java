/* Stand-in for the host platform (stubs/). */
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public String[] genStringIds(String entityName, int count) {
        return DB.genStringIds(entityName, count);
    }
}
