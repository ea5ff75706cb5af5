package kd.fi.er.business.message;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Sends the expense module's notifications through the platform's message centre.
 */
public final class ErMessageServiceHelper {

    private ErMessageServiceHelper() {
    }

    /**
     * Sends one message per bill to the user its receiver field names (e.g. the applier), tagged
     * with the scene (e.g. "er_cas_pay" when the cash module has paid the bill). A bill without a
     * receiver gets no message.
     */
    public static void sendMessage(DynamicObject[] bills, String entityNumber, String receiverField, String scene) {
        for (DynamicObject bill : bills) {
            // null or 0 means there is no receiver; that bill is skipped without error.
            Long receiver = ErCommonUtils.getPk(bill.get(receiverField));
            if (receiver == null || receiver == 0L) {
                continue;
            }
            MessageInfo message = new MessageInfo();
            message.setTitle(ResManager.loadKDString("单据付款通知", "ErMessageServiceHelper_0", "fi-er-business"));
            // %1$s is the bill number; a missing billno prints as "null".
            message.setContent(String.format(ResManager.loadKDString("单据%1$s已付款。", "ErMessageServiceHelper_1", "fi-er-business"),
                    bill.getString("billno")));
            message.setUserIds(Collections.singletonList(receiver));
            message.setEntityNumber(entityNumber);
            message.setBizDataId(ErCommonUtils.getPk(bill));
            message.setTag(scene);
            // One send per bill. An exception here ends the loop, and the bills after it get no
            // message.
            MessageCenterServiceHelper.sendMessage(message);
        }
    }
}
