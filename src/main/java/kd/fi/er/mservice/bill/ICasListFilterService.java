package kd.fi.er.mservice.bill;

import java.util.HashMap;

import kd.bos.orm.query.QFilter;

/**
 * 出纳上拉单据列表过滤：the filter of the expense bills a cashier bill may draw from.
 */
public interface ICasListFilterService {

    /**
     * The filter for the upstream bill list, built from the cashier bill's values in the map.
     */
    QFilter getUpDrawCasBillFilter(HashMap model) throws Exception;
}
