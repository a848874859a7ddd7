/*
 * A decimal property that carries two display flags, thousands grouping and digit-or-percentage,
 * next to the scale it passes on to DecimalProp.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.DecimalProp;

/**
 * @description: 无代码小数字段：千分位，数值或百分比
 */
public class NoCodeDecimalProp extends DecimalProp {

    private final boolean thousandsSeparator;

    private final boolean digit;

    /**
     * The scale goes to DecimalProp, and both flags are stored unchanged in final fields.
     */
    public NoCodeDecimalProp(String name, int scale, boolean thousandsSeparator, boolean digit) {
        super(name, scale);
        this.thousandsSeparator = thousandsSeparator;
        this.digit = digit;
    }

    public boolean getThousandsSeparator() {
        return thousandsSeparator;
    }

    /**
     * False for a percentage.
     */
    public boolean isDigit() {
        return digit;
    }
}
