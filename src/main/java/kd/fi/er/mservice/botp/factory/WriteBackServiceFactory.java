package kd.fi.er.mservice.botp.factory;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;
import kd.fi.er.mservice.botp.writeback.ApplyPayBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.DailyLoanBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.DailyReimBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.ErCheckingpaybillWriteBackService;
import kd.fi.er.mservice.botp.writeback.LoanAndReimBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.PrePayBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.PublicReimBillWriteBackService;
import kd.fi.er.mservice.botp.writeback.TripBusinessBillWriteBackService;

/**
 * Gives the write-back service of the expense bill (source bill) a cash bill writes back into.
 * Each call gives a new service, since a service keeps the state of one write-back (operation,
 * entity, errors).
 */
public final class WriteBackServiceFactory {

    /**
     * Filled only in the static block below and never changed afterwards.
     */
    private static final Map<String, Supplier<AbstractWriteBackServcie>> SERVICES = new HashMap<>();

    static {
        // 报销单
        SERVICES.put("er_dailyreimbursebill", DailyReimBillWriteBackService::new);
        // Uses the parent class directly, so trip reimbursement bills do not get the header
        // paid/unpaid totals that DailyReimBillWriteBackService adds.
        SERVICES.put("er_tripreimbursebill", LoanAndReimBillWriteBackService::new);
        SERVICES.put("er_publicreimbursebill", PublicReimBillWriteBackService::new);
        // 借款单、差旅借款（带借款的出差申请）
        SERVICES.put("er_dailyloanbill", DailyLoanBillWriteBackService::new);
        // Trip request bills share the loan-bill service.
        SERVICES.put("er_tripreqbill", DailyLoanBillWriteBackService::new);
        // 预付单、付款申请单
        SERVICES.put("er_prepaybill", PrePayBillWriteBackService::new);
        SERVICES.put("er_applypaybill", ApplyPayBillWriteBackService::new);
        // 差旅对公支付单
        SERVICES.put("er_checkingpaybill", ErCheckingpaybillWriteBackService::new);
        // 商旅订单
        for (String order : new String[] {"er_planebill", "er_hotelbill", "er_trainbill", "er_vehiclebill"}) {
            // All four trip orders map to one constructor reference, and each get() still builds a
            // fresh instance.
            SERVICES.put(order, TripBusinessBillWriteBackService::new);
        }
    }

    private WriteBackServiceFactory() {
    }

    /**
     * A new write-back service for the source entity, or null when the cash module does not
     * write back into that entity.
     */
    public static AbstractWriteBackServcie getInstance(String entityNumber) {
        Supplier<AbstractWriteBackServcie> supplier = SERVICES.get(entityNumber);
        // An unknown entity number or a null one gives null, so callers must check for null before
        // use.
        return supplier == null ? null : supplier.get();
    }
}
