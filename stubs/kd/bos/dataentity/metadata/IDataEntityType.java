// Stand-in of the host platform, not part of the library: an entity type and its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();

    DynamicProperty getPrimaryKey();
}
