/*
 * Formats date-time fields with the date format defined on the field; a null date stays null.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;

/**
 * 日期时间字段-格式化
 */
public class DateTimePropHandle extends AbstractPropertyHandle<DateTimeProp> {

    public DateTimePropHandle(DateTimeProp prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject source) {
        Date value = source.getDate(propName);
        return formatValue0(value);
    }

    /**
     * Every list element must be a Date or null.
     */
    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        return sourceValueList.stream()
                .map(e -> formatValue0((Date) e)
                ).collect(Collectors.toList());
    }

    private Object formatValue0(Date value) {
        DateFormat dateFormat = prop.getDateFormat();
        if (Objects.nonNull(value)) {
            return dateFormat.format(value);
        }
        return value;
    }
}
