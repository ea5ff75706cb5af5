/* Stand-in for the host platform (stubs/): the data model of a view: the bill it holds. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    /** The bill; with entries when includeEntries (the stand-in always holds them). */
    DynamicObject getDataEntity(boolean includeEntries);

    DynamicObject getDataEntity();

    /** Loads the saved bill with this id into the model. */
    void load(Object pk);
}
