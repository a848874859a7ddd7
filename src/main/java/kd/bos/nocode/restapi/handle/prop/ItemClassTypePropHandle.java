/*
 * Writes an item-class type value into the output map unchanged after the base class copy, with no
 * nested conversion and no list-to-object override.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;

public class ItemClassTypePropHandle extends AbstractPropertyHandle<ItemClassTypeProp> {

    public ItemClassTypePropHandle(ItemClassTypeProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target, boolean useFormatStringValue) {
        super.copyValue(source, target, useFormatStringValue);
        Object src = source.get(propName);
        target.put(propName, src);
    }
}
