/*
 * Stand-in for the host platform (stubs/): runs an operation of an entity on objects. Every
 * operation the module invokes (save, submit, wbsourcebill, ...) ends by saving the objects, as
 * the platform's would; the result lists the saved ids.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        // Ignores operationKey and option, always succeeding; the platform's operation can fail.
        SaveServiceHelper.save(dataEntities);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        Arrays.stream(dataEntities).forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType(entityNumber));
        return executeOperate(operationKey, entityNumber, objects, option);
    }
}
