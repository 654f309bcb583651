// Stand-in for the host platform's IDataModel (kd.bos.entity.datamodel): written from the project's calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** The form's data: one value per field. setValue fires propertyChanged unless inside beginInit/endInit. */
public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    /** From here until endInit, setValue changes values without change events. */
    void beginInit();

    void endInit();
}
