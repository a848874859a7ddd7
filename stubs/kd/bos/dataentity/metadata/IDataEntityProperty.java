// Stand-in of the host platform, not part of the library: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataEntityProperty extends IMetadata {
    Object getValue(DynamicObject dataEntity);
}
