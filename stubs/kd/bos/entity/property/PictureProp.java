// Stand-in of the host platform, not part of the library: a field type.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp(String name) {
        super(name);
    }
}
