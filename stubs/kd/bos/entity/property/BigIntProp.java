// Stand-in of the host platform, not part of the library: a field type.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp(String name) {
        super(name);
    }
}
