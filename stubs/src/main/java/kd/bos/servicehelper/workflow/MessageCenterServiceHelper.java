/*
 * Stand-in for the host platform (stubs/): the message centre. A sent message is stored as a
 * row of the wf_message entity (stubs metadata), where a run or a test can read it.
 */
package kd.bos.servicehelper.workflow;

import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_message");
        row.set("title", message.getTitle());
        row.set("content", message.getContent());
        row.set("receivers", message.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        row.set("entitynumber", message.getEntityNumber());
        row.set("bizdataid", message.getBizDataId());
        row.set("tag", message.getTag());
        row.set("sendtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }
}
