/*
 * Shows combo (drop-down) fields by their item names instead of stored values. All three
 * formatValue entry points read a string, from a record, a row or a plain list, and pass it to
 * formatValue0. formatValue0 looks it up among the field's combo items.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;

public class ComboPropHandle extends AbstractPropertyHandle<ComboProp> {

    public ComboPropHandle(ComboProp prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject source) {
        String value = source.getString(propName);
        return formatValue0(value);
    }

    @Override
    public Object formatValue(Row source) {
        // Rows carry the value under the full property path, not the short property name.
        String value = source.getString(getCurrFullPropName());
        return formatValue0(value);
    }

    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        List<Object> targetValueList = new ArrayList<>(sourceValueList.size());
        for (Object value : sourceValueList) {
            // Every list element must be a String or null.
            targetValueList.add(formatValue0((String) value));
        }
        return targetValueList;
    }

    private Object formatValue0(String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        // Matching ignores case and takes the first hit: stored "a" matches an item whose value is
        // "A". A value with no matching item gives null.
        Optional<ValueMapItem> first = prop.getComboItems().stream()
                .filter(i -> value.equalsIgnoreCase(i.getValue()))
                .findFirst();
        return first.map(valueMapItem -> valueMapItem.getName().toString()).orElse(null);
    }
}
