// Stand-in of the host platform, not part of the library: a basedata reference of its own kind.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
    public CreaterProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
