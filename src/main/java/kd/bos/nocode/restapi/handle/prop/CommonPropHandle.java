/*
 * Prefers a field's display value over its stored value when turning a record field into a string.
 */
package kd.bos.nocode.restapi.handle.prop;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;

/**
 * @explain 通用属性处理，字段类型优先取其显示值
 */
public class CommonPropHandle extends AbstractPropertyHandle<IDataEntityProperty> {

    public CommonPropHandle(IDataEntityProperty prop) {
        super(prop);
    }

    @Override
    public String formatStringValue(DynamicObject source) {
        // Only properties implementing IFieldHandle have a display value; a blank one falls back
        // to the parent's string form.
        if (this.prop instanceof IFieldHandle) {
            Object basePropDisplayValue = ((IFieldHandle) this.prop).getBasePropDisplayValue(source);
            if (StringUtils.isNotBlank(basePropDisplayValue)) {
                return basePropDisplayValue.toString();
            }
        }
        return super.formatStringValue(source);
    }
}
