// Stand-in for the host platform's MainEntityType (kd.bos.entity): written from the project's calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a main entity (a business object or base data). */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
