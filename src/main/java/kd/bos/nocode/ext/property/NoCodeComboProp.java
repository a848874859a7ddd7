package kd.bos.nocode.ext.property;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * @description: 无代码下拉字段，值为以逗号分隔的选项值
 */
public class NoCodeComboProp extends ComboProp {

    public NoCodeComboProp(String name, ValueMapItem... comboItems) {
        super(name, comboItems);
    }

    /**
     * The items whose values the comma-separated value holds, in the property's order.
     */
    public List<ValueMapItem> getFormattedValueMapItemList(String value) {
        List<String> values = Arrays.asList(value.split(","));
        return getComboItems().stream().filter(item -> values.contains(item.getValue())).collect(Collectors.toList());
    }
}
