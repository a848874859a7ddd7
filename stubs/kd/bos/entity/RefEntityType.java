// Stand-in of the host platform, not part of the library: the type of a referenced bill as it is
// held in a referencing field; it has the referenced bill's name and fields.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RefEntityType extends DynamicObjectType {
    public RefEntityType(DynamicObjectType refType) {
        super(refType.getName());
        for (IDataEntityProperty property : refType.getProperties()) {
            addProperty((DynamicProperty) property);
        }
    }
}
