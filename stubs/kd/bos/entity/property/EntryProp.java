// Stand-in of the host platform, not part of the library: an entry; its rows are of a type named
// like the entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name) {
        super(name, new DynamicObjectType(name));
    }
}
