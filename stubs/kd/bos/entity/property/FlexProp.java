// Stand-in of the host platform, not part of the library: a flex field; it references a flex data
// record (a JSON "value" of its dimensions) of the flex data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FlexProp extends BasedataProp {
    private final int flexTypeId;

    public FlexProp(String name, String flexDataEntityId, int flexTypeId) {
        super(name, flexDataEntityId);
        this.flexTypeId = flexTypeId;
    }

    public int getFlexTypeId() {
        return flexTypeId;
    }

    public DynamicObjectType getFlexDataType() {
        return getComplexType();
    }
}
