// Stand-in for the host platform's EntityMetadataCache (kd.bos.entity): written from the project's calls.
package kd.bos.entity;

import kd.bos.host.EntityStore;

/** Entity types come from the entity store (the field names of its rows). */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityStore.entityType(entityNumber);
    }
}
