// Stand-in of the host platform, not part of the library: a multi-select basedata field; each row
// holds its key and the basedata record in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private final String displayProp;

    public MulBasedataProp(String name, String baseEntityId, String displayProp) {
        this(name, baseEntityId, displayProp, "pkid");
    }

    protected MulBasedataProp(String name, String baseEntityId, String displayProp, String rowKeyName) {
        super(name, new DynamicObjectType(name).addProperty(new LongProp(rowKeyName))
                .addProperty(new BasedataProp("fbasedataid", baseEntityId)));
        this.displayProp = displayProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }
}
