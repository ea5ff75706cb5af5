package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 报销单业务反写: writes a cash payment back into a reimbursement bill. Besides the receipt rows
 * and the status, the header keeps the bill's paid and unpaid totals (payedamount,
 * notpayamount), summed over all receipt rows.
 */
public class DailyReimBillWriteBackService extends LoanAndReimBillWriteBackService {

    /**
     * Runs the parent write-back first, then recomputes the header totals from the whole receipt
     * collection.
     */
    @Override
    public void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount, DynamicObjectCollection collection) {
        // The parent runs first, so the totals are summed from the rows in the state it leaves
        // them.
        super.writeBackBillAmount(sourceBill, amount, collection);
        Map<String, BigDecimal> result = getTotalPayedAndNotPayAmount(collection);
        sourceBill.set(PAYEDAMOUNT, result.get(PAYEDAMOUNT));
        sourceBill.set(NOT_PAYAMOUNT, result.get(NOT_PAYAMOUNT));
    }

    @Override
    public String getSelectFileds() {
        // The header totals are added to the fields the parent selects, because this class reads
        // and sets them.
        return PAYEDAMOUNT + "," + NOT_PAYAMOUNT + "," + super.getSelectFileds();
    }

    @Override
    List<String> billHeadLogFileds() {
        // Sized for the three logged header fields: the status and the two totals.
        List<String> list = new ArrayList<>(3);
        list.add("billstatus");
        list.add(PAYEDAMOUNT);
        list.add(NOT_PAYAMOUNT);
        return list;
    }
}
