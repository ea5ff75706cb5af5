package kd.fi.er.business.utils;

import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * Views opened in the background (no client), for services that need a bill's data model.
 */
public final class ErAIUtils {

    private ErAIUtils() {
    }

    /**
     * Opens a background PC view of the entity under a new page id; the caller closes it.
     */
    public static IFormView getView(String entityId) {
        // A random page id keeps each opened view apart from the other views in the session.
        return SessionManager.getCurrent().openView(UUID.randomUUID().toString(), entityId, false);
    }

    /**
     * Loads the saved bill with the id into the view's model and returns the model.
     */
    public static IDataModel getModel(IFormView view, long id) {
        // load replaces whatever the model held with the saved bill of that id.
        view.getModel().load(id);
        return view.getModel();
    }
}
