package kd.fi.er.mservice.invoice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 发票或附件展示业务接口
 */
public interface IShowInvoiceOrAttachmentService {

    /**
     * Builds the parameter map for showing invoices or attachments of the given bill in the view
     * of the given page.
     */
    Map getShowInvoiceParamter(String pageId, DynamicObject bill);
}
