// Stand-in of the host platform, not part of the library: a long field; a reference id when isRefId.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private final boolean refId;

    public LongProp(String name) {
        this(name, false);
    }

    public LongProp(String name, boolean refId) {
        super(name);
        this.refId = refId;
    }

    public boolean isRefId() {
        return refId;
    }
}
