/*
 * Formats decimal fields as strings with the field's scale, optional thousands separators and an
 * optional percent sign. Reading from a record or formatStringValue goes through
 * DecimalUtil.formatByProp, with false for formatValue and true for the string forms. A list of
 * values is formatted by formatValue0, and a row by formatting the parent's value when it is a
 * BigDecimal.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;
import kd.bos.nocode.utils.DecimalUtil;

/**
 * @explain 小数类型字段-格式化
 */
public class DecimalPropHandle extends AbstractPropertyHandle<NoCodeDecimalProp> {

    public DecimalPropHandle(NoCodeDecimalProp prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject source) {
        BigDecimal decimal = source.getBigDecimal(propName);
        return DecimalUtil.formatByProp(prop, decimal, false);
    }

    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        return sourceValueList.stream()
                .map(e -> formatValue0((BigDecimal) e)
                ).collect(Collectors.toList());
    }

    /**
     * A value with more decimals than the scale allows is rounded half up. A value with fewer
     * decimals is padded with zeros.
     */
    private Object formatValue0(BigDecimal decimal) {
        int scale = prop.getScale();
        String value;
        if (Objects.nonNull(decimal)) {
            decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
            DecimalFormat format = null;
            // The pattern gets one zero per decimal place: scale 2 gives "##,##0.00", so
            // 1234567.891 becomes "1,234,567.89".
            if (prop.getThousandsSeparator()) {
                StringBuilder pattern = new StringBuilder("##,##0");
                if (scale > 0) {
                    pattern.append(".");
                    // The loop counts scale down to zero; scale is not read again afterwards.
                    while (scale-- > 0) {
                        pattern.append("0");
                    }
                }
                format = new DecimalFormat(pattern.toString());
                value = format.format(decimal);
            } else {
                // toPlainString avoids exponent form: 1E+3 at scale 2 prints as "1000.00".
                value = decimal.toPlainString();
            }
            // The percent sign is only appended, with no scaling of the number: 12.5 at scale 2
            // becomes "12.50%".
            if (!prop.isDigit()) {
                value = value + "%";
            }
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Same as formatValue0, except that thousands separators are used only when
     * useFormatStringValue is true as well as set on the field.
     */
    private Object formatValue1(BigDecimal decimal, boolean useFormatStringValue) {
        int scale = prop.getScale();
        String value;
        if (Objects.nonNull(decimal)) {
            decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
            DecimalFormat format = null;
            if (useFormatStringValue && prop.getThousandsSeparator()) {
                StringBuilder pattern = new StringBuilder("##,##0");
                if (scale > 0) {
                    pattern.append(".");
                    while (scale-- > 0) {
                        pattern.append("0");
                    }
                }
                format = new DecimalFormat(pattern.toString());
                value = format.format(decimal);
            } else {
                value = decimal.toPlainString();
            }
            if (!prop.isDigit()) {
                value = value + "%";
            }
        } else {
            value = null;
        }
        return value;
    }

    @Override
    public String formatStringValue(Row source) {
        // The parent's value is formatted only when it is a BigDecimal; anything else goes through
        // String.valueOf, so null becomes "null".
        Object v = this.formatValue(source);
        if (v instanceof BigDecimal) {
            return DecimalUtil.formatByProp(prop, (BigDecimal) v, true);
        }
        return String.valueOf(v);
    }

    @Override
    public String formatStringValue(DynamicObject source) {
        BigDecimal decimal = source.getBigDecimal(propName);
        return DecimalUtil.formatByProp(prop, decimal, true);
    }
}
