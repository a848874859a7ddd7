/*
 * Turns a combo field's stored string into a list of display item objects for REST output, whether
 * the value comes from a data entity, a list of raw values or a query row. All three formatValue
 * overloads pass the string to formatValue0. formatValue0 resolves the string to map items through
 * the property and builds value objects with ComboItemUtils. formatStringValue reuses that result
 * and joins the items' localized names with commas.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.ext.property.NoCodeComboProp;
import kd.bos.nocode.ext.util.ComboItemUtils;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;

public class NoCodeComboPropHandle extends AbstractPropertyHandle<NoCodeComboProp> {

    public NoCodeComboPropHandle(NoCodeComboProp prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject dynamicObject) {
        String value = dynamicObject.getString(this.propName);
        return formatValue0(value);
    }

    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        // Each element is cast to String, so the list may hold only strings or nulls; any other
        // type throws ClassCastException.
        return sourceValueList.stream().map(v -> formatValue0((String) v)).collect(Collectors.toList());
    }

    @Override
    public Object formatValue(Row row) {
        String value = row.getString(this.getCurrFullPropName());
        return formatValue0(value);
    }

    /**
     * A null value gives an empty list rather than null, so formatStringValue can test isEmpty
     * without a null check.
     */
    private Object formatValue0(String value) {
        if(Objects.isNull(value)){
            return new ArrayList<>(0);
        }
        List<ValueMapItem> itemList = prop.getFormattedValueMapItemList(value);
        return ComboItemUtils.buildComboItemsVO(itemList);
    }

    @Override
    public String formatStringValue(DynamicObject dynamicObject){
        // The unchecked cast assumes formatValue0's list holds ValueMapItemVO elements; a null
        // stored value reaches the empty branch and returns "".
        List<ValueMapItemVO> formatValue = (List<ValueMapItemVO>) formatValue(dynamicObject);
        if(formatValue.isEmpty()){
            return "";
        } else {
            return String.join(",", formatValue
                    .stream()
                    .map(i->i.getName().getLocaleValue())
                    .collect(Collectors.toList()));
        }
    }
}
