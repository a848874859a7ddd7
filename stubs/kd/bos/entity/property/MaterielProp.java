// Stand-in of the host platform, not part of the library: a basedata reference of its own kind.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
    public MaterielProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
