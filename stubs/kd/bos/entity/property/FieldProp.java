// Stand-in of the host platform, not part of the library: a plain field; its display value is its value.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {
    public FieldProp(String name) {
        super(name);
    }

    @Override
    public Object getBasePropDisplayValue(DynamicObject dataEntity) {
        return getValue(dataEntity);
    }
}
