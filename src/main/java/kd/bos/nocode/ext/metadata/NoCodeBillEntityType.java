/*
 * A main entity type for no-code bills that adds getAllEntities, a lookup that maps names to the
 * bill's own type and to each entry property's row type.
 */
package kd.bos.nocode.ext.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * @description: 无代码单据实体类型
 */
public class NoCodeBillEntityType extends MainEntityType {

    public NoCodeBillEntityType(String name) {
        super(name);
    }

    /**
     * The bill's own type and each entry's row type, by name.
     */
    public Map<String, DynamicObjectType> getAllEntities() {
        // The LinkedHashMap keeps insertion order, so the bill comes first and its entries follow
        // in property order. A row type whose name is already a key replaces the earlier value.
        Map<String, DynamicObjectType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType entryType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                entities.put(entryType.getName(), entryType);
            }
        }
        return entities;
    }
}
