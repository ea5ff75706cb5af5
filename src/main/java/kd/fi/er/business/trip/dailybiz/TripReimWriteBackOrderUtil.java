package kd.fi.er.business.trip.dailybiz;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.dao.factory.ErDaoFactory;

/**
 * Writes the payment state of reimbursement bills on to the travel orders (plane, hotel, train
 * and car orders) they reimburse, and tells the check-only cash write-back operations apart.
 */
public final class TripReimWriteBackOrderUtil {

    /** The travel order bills a reimbursement bill is pushed from. */
    public static final List<String> TRAVEL_ORDER_ENTITIES = Collections.unmodifiableList(
            Arrays.asList("er_planebill", "er_hotelbill", "er_trainbill", "er_vehiclebill"));

    /** The travel order's reimbursement status field: B in reimbursement, C reimbursed. */
    public static final String REIMBURSE_STATUS = "reimbursestatus";

    /**
     * The check-only operation values. They match the *Validate values of CasWriteBackOperateEnum,
     * so a new check-only operation has to be added in both places.
     */
    private static final Set<String> VALIDATE_OPERATIONS = new HashSet<>(Arrays.asList("payValidate",
            "cancelPayValidate", "refundValidate", "renoteValidate", "cancelRefundValidate", "cancelRenoteValidate"));

    private TripReimWriteBackOrderUtil() {
    }

    /**
     * True for the cash write-back operations that only check (the *Validate forms): they must
     * neither save nor count as done.
     */
    public static boolean onlyValidate(String operateName) {
        // A null or unknown operation name does not count as check-only.
        return VALIDATE_OPERATIONS.contains(operateName);
    }

    /**
     * Sets the reimbursement status of the travel orders the bill was pushed from (its source
     * bills in the link tracker).
     *
     * @param entityId the reimbursement bill's entity number
     * @param id the reimbursement bill's id
     * @param status "B" (in reimbursement) or "C" (reimbursed)
     */
    public static void reimburseStatus(String entityId, Long id, String status) {
        // A null id has no links to follow, so nothing is written.
        if (id == null) {
            return;
        }
        Map<String, ? extends Set<Long>> sources = BFTrackerServiceHelper.findSourceBills(entityId, new Long[] {id});
        for (String order : TRAVEL_ORDER_ENTITIES) {
            Set<Long> orderIds = sources.get(order);
            // Skips order types with no linked ids and entities whose metadata does not exist, so
            // a missing order type does not stop the others.
            if (orderIds != null && !orderIds.isEmpty() && EntityMetadataCache.exists(order)) {
                // All linked orders of one type are updated in a single statement.
                ErDaoFactory.getInstance(order).update(REIMBURSE_STATUS, status, new QFilter("id", "in", orderIds));
            }
        }
    }
}
