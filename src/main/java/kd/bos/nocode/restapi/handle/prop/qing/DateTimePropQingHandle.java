/*
 * Converts datetime field values to epoch milliseconds for the Qing output path, first cutting
 * them to the precision of the field's date format. Both overloads format the date with that
 * DateFormat and parse the text back, so parts the pattern leaves out are dropped. For example, a
 * day-only pattern yields the millisecond value of that day's midnight. Null values come back as
 * null, and a parse failure becomes a KDException with a localized message.
 */
package kd.bos.nocode.restapi.handle.prop.qing;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;

public class DateTimePropQingHandle extends AbstractPropertyHandle<DateTimeProp> {
    public DateTimePropQingHandle(DateTimeProp prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject dynamicObject) {
        DateFormat dateFormat = this.prop.getDateFormat();
        Date value = dynamicObject.getDate(this.propName);
        if (Objects.nonNull(value)) {
            String format = dateFormat.format(value);
            try {
                // The format-then-parse round trip gives the start of the smallest unit the
                // pattern shows, read in the formatter's time zone.
                return dateFormat.parse(format).getTime();
            } catch (ParseException e) {
                throw new KDException(new ErrorCode("",
                        ResManager.loadKDString("日期解析错误","DateTimePropQingHandle_0","bos-nocode-format")));
            }
        }
        return value;
    }

    @Override
    public Object formatValue(Row row) {
        DateFormat dateFormat = this.prop.getDateFormat();
        // A Timestamp is a Date, so it takes the same round trip; any nanosecond part beyond the
        // pattern is lost.
        Timestamp value = row.getTimestamp(this.getCurrFullPropName());
        if (Objects.nonNull(value)) {
            String format = dateFormat.format(value);
            try {
                return dateFormat.parse(format).getTime();
            } catch (ParseException e) {
                throw new KDException(new ErrorCode("",
                        ResManager.loadKDString("日期解析错误","DateTimePropQingHandle_0","bos-nocode-format")));
            }
        }
        return value;
    }
}
