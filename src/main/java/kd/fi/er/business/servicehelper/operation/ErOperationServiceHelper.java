package kd.fi.er.business.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs operations of expense bills in this service (not through a remote call).
 */
public final class ErOperationServiceHelper {

    private ErOperationServiceHelper() {
    }

    /**
     * Runs the operation on the given bills, all of one entity.
     *
     * @return the operation's result; a success when there is no bill
     */
    public static OperationResult localInvokeOperation(String operationKey, DynamicObject[] bills, OperateOption option) {
        // Null or empty returns a fresh result without calling the platform.
        if (bills == null || bills.length == 0) {
            return new OperationResult();
        }
        // The entity is taken from the first bill, so every bill must belong to that entity.
        return OperationServiceHelper.executeOperate(operationKey, bills[0].getDataEntityType().getName(), bills, option);
    }

    /** Runs the operation on the bills of the entity with these ids. */
    public static OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        // The ids are passed on as given; nothing is checked here.
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pkIds, option);
    }
}
