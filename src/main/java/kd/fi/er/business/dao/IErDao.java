package kd.fi.er.business.dao;

import kd.bos.orm.query.QFilter;

/**
 * Data access to the bills of one expense entity.
 */
public interface IErDao {

    /**
     * Sets one field to a value on every bill that passes the filter and saves them.
     *
     * @return the number of bills changed
     */
    int update(String field, Object value, QFilter filter);
}
