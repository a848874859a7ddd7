// Stand-in of the host platform, not part of the library: a field type.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name);
    }
}
