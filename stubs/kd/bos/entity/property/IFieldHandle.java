// Stand-in of the host platform, not part of the library: a field that can give its display value.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFieldHandle {
    Object getBasePropDisplayValue(DynamicObject dataEntity);
}
