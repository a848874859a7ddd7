/*
 * Combo field handler for the Qing path. Entity values are returned as the stored raw string,
 * while query-row values are turned into item names in the current locale and joined with commas.
 */
package kd.bos.nocode.restapi.handle.prop.qing;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.ext.property.NoCodeComboProp;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;

public class NoCodeComboPropQingHandle extends AbstractPropertyHandle<NoCodeComboProp> {

    public NoCodeComboPropQingHandle(NoCodeComboProp prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject dynamicObject) {
        return dynamicObject.getString(this.propName);
    }

    @Override
    public Object formatValue(Row row) {
        String value = row.getString(this.getCurrFullPropName());
        // A null row value gives "" rather than null.
        if(Objects.isNull(value)){
            return "";
        }
        // For example, a value resolving to items named A and B returns "A,B"; a value with no
        // items returns "".
        List<ValueMapItem> itemList = prop.getFormattedValueMapItemList(value);
        return itemList.stream().map(item->{
            return item.getName().getLocaleValue();
        }).collect(Collectors.joining(","));
    }
}
