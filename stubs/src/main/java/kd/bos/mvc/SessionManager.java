/* Stand-in for the host platform (stubs/): the current session, holding the open views by page id. */
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view with this page id, or null. */
    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** Opens an empty view of a bill entity (PC or mobile) under the page id. */
    public FormView openView(String pageId, String entityNumber, boolean mobile) {
        BillModel model = new BillModel(entityNumber);
        FormView view = mobile ? new MobileFormView(pageId, entityNumber, model) : new FormView(pageId, entityNumber, model);
        views.put(pageId, view);
        return view;
    }

    public void removeView(String pageId) {
        views.remove(pageId);
    }
}
