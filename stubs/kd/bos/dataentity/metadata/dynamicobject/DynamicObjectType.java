// Stand-in of the host platform, not part of the library: a type of DynamicObject. Every type has
// the primary key "id".
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.LongProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new LongProp("id"));
    }

    /**
     * Adds the property, in place of one of the same name; returns this type.
     */
    public DynamicObjectType addProperty(DynamicProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
