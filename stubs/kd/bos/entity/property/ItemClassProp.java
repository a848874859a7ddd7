// Stand-in of the host platform, not part of the library: a reference to a record whose entity the
// sibling type field names.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
