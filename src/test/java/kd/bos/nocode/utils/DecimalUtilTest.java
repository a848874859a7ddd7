/*
 * Checks DecimalUtil's formatting of BigDecimal values: the scale, grouping separators, percent
 * sign, half-up rounding and null input. It also checks that formatByProp reads scale and percent
 * from a NoCodeDecimalProp.
 */
package kd.bos.nocode.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import kd.bos.nocode.ext.property.NoCodeDecimalProp;

import org.junit.jupiter.api.Test;

class DecimalUtilTest {

    @Test
    void formatAppliesScaleSeparatorAndPercentSign() {
        BigDecimal value = new BigDecimal("1234567.5");
        // Grouping needs both the third and fourth flags, since clearing either gives
        // "1234567.50". A false fifth flag appends "%" without scaling, so 12.5 becomes "12.50%".
        assertEquals("1,234,567.50", DecimalUtil.format(value, 2, true, true, true));
        assertEquals("1234567.50", DecimalUtil.format(value, 2, false, true, true));
        assertEquals("1234567.50", DecimalUtil.format(value, 2, true, false, true));
        assertEquals("1,234,568", DecimalUtil.format(new BigDecimal("1234568"), 0, true, true, true));
        assertEquals("12.50%", DecimalUtil.format(new BigDecimal("12.5"), 2, true, true, false));
        assertNull(DecimalUtil.format(null, 2, true, true, true));
        // 1.235 at two decimals gives 1.24, so rounding is half-up.
        assertEquals("1.24", DecimalUtil.format(new BigDecimal("1.235"), 2, false, false, true));
    }

    @Test
    void formatByPropTakesThePropertySettings() {
        // The property sets scale 1 and a percent sign; formatByProp's last argument turns
        // grouping on or off.
        NoCodeDecimalProp percent = new NoCodeDecimalProp("rate", 1, true, false);
        assertEquals("1,234.5%", DecimalUtil.formatByProp(percent, new BigDecimal("1234.5"), true));
        assertEquals("1234.5%", DecimalUtil.formatByProp(percent, new BigDecimal("1234.5"), false));
        assertNull(DecimalUtil.formatByProp(null, BigDecimal.ONE, true));
    }
}
