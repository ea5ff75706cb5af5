/* Stand-in for the host platform (stubs/). */
package kd.bos.dataentity.metadata;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    /** The properties by name. */
    Map<String, DynamicProperty> getProperties();
}
