/*
 * Builds a pay-log record from the caller's arguments plus the current request's trace id, and
 * passes it to the pay-bill sync service's static log writer.
 */
package kd.fi.er.mservice.util;

import kd.bos.context.RequestContext;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.botp.AbstractPayBillSynService;

public class LogUtil {

    public static void writeLog(Object sourceId, Object targetPkId, PayTargeBillType payTargeBillType, String operate, PayLogEnum payLogEnum, String msg) {
        // The trace id comes from RequestContext.get(), so this relies on a request context being
        // present when called.
        PayLogBo logBo = PayLogBo.build()
                .traceId(RequestContext.get().getTraceId())
                .sourceId(sourceId)
                .targetId(targetPkId)
                .op(operate)
                .payTargeBillType(payTargeBillType)
                .setp(payLogEnum)
                .msg(msg);
        AbstractPayBillSynService.writeLog(logBo);
    }
}
