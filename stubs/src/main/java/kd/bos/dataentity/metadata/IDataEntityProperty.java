// Stand-in for the host platform's IDataEntityProperty (kd.bos.dataentity.metadata): written from the project's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();
}
