/* Stand-in for the host platform (stubs/): a PC view of a bill; it records what it showed (notifications, opened forms) so a run
 * can print what the user would have seen. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {
    private final String pageId;
    private final IDataModel model;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private boolean closed;

    public FormView(String pageId, String formId, IDataModel model) {
        this.pageId = pageId;
        this.model = model;
        formShowParameter.setFormId(formId);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public String get(String key) {
                return cache.get(key);
            }
        };
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // No view is created for the form and SessionManager never holds it, unlike the platform,
        // where showing a form opens a view of its own under a new page id.
        shownForms.add(parameter);
    }

    @Override
    public void close() {
        closed = true;
        SessionManager.getCurrent().removeView(pageId);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** What the view showed: its page, notifications, opened forms and page cache. */
    public Map<String, Object> getShown() {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("pageId", pageId);
        shown.put("mobile", this instanceof kd.bos.form.IMobileView);
        shown.put("closed", closed);
        shown.put("notifications", notifications);
        shown.put("forms", shownForms);
        shown.put("pageCache", cache);
        return shown;
    }
}
