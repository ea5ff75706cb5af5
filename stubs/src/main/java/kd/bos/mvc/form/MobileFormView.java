/* Stand-in for the host platform (stubs/): a view of a bill on the mobile client. */
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {
    public MobileFormView(String pageId, String formId, IDataModel model) {
        super(pageId, formId, model);
    }
}
