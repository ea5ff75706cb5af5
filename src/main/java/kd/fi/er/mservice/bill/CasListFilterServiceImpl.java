/*
 * Delegates the building of the cash-drawing upstream bill query filter from a request model map
 * to PublicUpBillUtil.
 */
package kd.fi.er.mservice.bill;

import java.util.HashMap;

import kd.bos.orm.query.QFilter;
import kd.fi.er.business.pub.PublicUpBillUtil;

public class CasListFilterServiceImpl  implements ICasListFilterService{


    @Override
    public QFilter getUpDrawCasBillFilter(HashMap model) throws Exception {

        return  PublicUpBillUtil.getUpDrawCasBillFilter(model);
    }

}
