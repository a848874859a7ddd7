/*
 * Formats a single-line text field for REST output, masking password-type values. The entity,
 * raw-list and query-row overloads all pass their string through formatValue0, while copyValue
 * defers to the base class unchanged.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.property.NoCodeTextProp;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;

import org.jetbrains.annotations.Nullable;

/**
 * @description 单行文本
 */
public class TextPropHandle extends AbstractPropertyHandle<NoCodeTextProp> {

    public TextPropHandle(NoCodeTextProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        super.copyValue(sourceList, target);
    }

    @Override
    public Object formatValue(DynamicObject dynamicObject) {
        String value = dynamicObject.getString(this.propName);
        return formatValue0(value);
    }

    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        // List elements must be strings or nulls, or the cast throws.
        return sourceValueList.stream().map(v -> formatValue0((String) v)).collect(Collectors.toList());
    }

    /**
     * When the text valid type is "pwd", any non-empty value becomes a fixed six-dot mask whatever
     * its length, so the real length is hidden. Null and "" pass through unchanged, as do all
     * values of other types.
     */
    @Nullable
    private Object formatValue0(String value) {
        if(Objects.equals(this.prop.getTextValidType(), "pwd") && StringUtils.isNotEmpty(value)){
            return "••••••";
        }
        return value;
    }

    @Override
    public Object formatValue(Row row) {
        String value = row.getString(this.getCurrFullPropName());
        return formatValue0(value);
    }
}
