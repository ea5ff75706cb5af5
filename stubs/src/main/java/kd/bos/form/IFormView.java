/* Stand-in for the host platform (stubs/): a form view (page) of the current session: its model, notifications, page cache and the forms it opens. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getPageId();

    IDataModel getModel();

    /** The parameter the view itself was shown with (its form id). */
    FormShowParameter getFormShowParameter();

    void showErrorNotification(String message);

    IPageCache getPageCache();

    /** Opens another form from this view. */
    void showForm(FormShowParameter parameter);

    void close();
}
