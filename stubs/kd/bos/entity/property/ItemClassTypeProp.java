// Stand-in of the host platform, not part of the library: a field that holds an entity number, the type of an item-class field.
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {
    public ItemClassTypeProp(String name) {
        super(name);
    }
}
