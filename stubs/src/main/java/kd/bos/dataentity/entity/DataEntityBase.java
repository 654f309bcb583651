// Stand-in for the host platform's DataEntityBase (kd.bos.dataentity.entity): written from the project's calls.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {
    public abstract Object getPkValue();
}
