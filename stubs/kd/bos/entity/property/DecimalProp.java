// Stand-in of the host platform, not part of the library: a decimal field with its scale.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private final int scale;

    public DecimalProp(String name, int scale) {
        super(name);
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
