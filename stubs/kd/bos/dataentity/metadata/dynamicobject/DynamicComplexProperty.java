// Stand-in of the host platform, not part of the library: a property whose value is one object of
// another type (a reference); the stand-in stores its id and loads it as an object of getComplexType.
package kd.bos.dataentity.metadata.dynamicobject;

public abstract class DynamicComplexProperty extends DynamicProperty {
    protected DynamicComplexProperty(String name) {
        super(name);
    }

    /**
     * The type of the referenced object, or null when it is not known.
     */
    public abstract DynamicObjectType getComplexType();
}
