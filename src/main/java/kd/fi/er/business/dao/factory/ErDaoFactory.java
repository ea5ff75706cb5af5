package kd.fi.er.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;

/**
 * Gives the data access object of an expense entity.
 */
public final class ErDaoFactory {

    private ErDaoFactory() {
    }

    /** The data access of the entity with this number. */
    public static IErDao getInstance(String entityNumber) {
        // A new instance on each call; nothing is cached or shared between callers.
        return new EntityDao(entityNumber);
    }

    /** Reads and saves the entity's bills through the ORM. */
    private static final class EntityDao implements IErDao {
        private final String entityNumber;

        EntityDao(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        @Override
        public int update(String field, Object value, QFilter filter) {
            // Loads only id and the one field, which is all that is set before saving.
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, "id," + field, new QFilter[] {filter});
            for (DynamicObject bill : bills) {
                bill.set(field, value);
            }
            // When nothing matches, no save is made and 0 is returned.
            if (bills.length > 0) {
                SaveServiceHelper.save(bills);
            }
            return bills.length;
        }
    }
}
