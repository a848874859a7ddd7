// Stand-in of the host platform, not part of the library: a data object holding its values by
// property name. A name that its type lacks is refused; a collection property starts empty, and an
// unset multi-language text reads as an empty OrmLocaleValue.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Values sit in one map keyed by property name, and get and set look each name up in the type
 * first. The typed getters cast whatever get returns, so a value of another class fails with a
 * ClassCastException. getInt and getLong give 0 for null.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get(type.getPrimaryKey().getName());
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty property = property(name);
        if (property instanceof DynamicCollectionProperty && values.get(name) == null) {
            values.put(name, new DynamicObjectCollection(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType()));
        }
        if (property instanceof MuliLangTextProp && values.get(name) == null) {
            values.put(name, new OrmLocaleValue());
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(property(name).getName(), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new KDException(new ErrorCode("", "Property " + name + " is not in " + type.getName()));
        }
        return property;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
