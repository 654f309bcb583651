// Stand-in for the treasury base library's MultiLangEnumBridge (kd.tmc.fbp.common.enums): written from the project's calls.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** A localizable enum caption: the default text, its resource id and resource project. */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
