/*
 * Formats a BigDecimal as text at a fixed scale, with optional comma grouping and a trailing
 * percent sign; formatByProp takes the scale, separator and digit flags from a NoCodeDecimalProp
 * and delegates to format.
 */
package kd.bos.nocode.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Objects;

import kd.bos.nocode.ext.property.NoCodeDecimalProp;

public class DecimalUtil {


    /**
     * @param textValue             待格式化的bigdecimal
     * @param formatDecimal         decimal的精度
     * @param thousandSeparator     是否需要千分位
     * @param groupFormattedString  是否需要分组格式化符串
     * @param digit                 是否数字类型,否则追加百分号
     * @return 格式化后的字符串,textValue为空时返回null
     */
    public static String format(BigDecimal textValue,int formatDecimal,boolean groupFormattedString,boolean thousandSeparator,boolean digit){
        String result = null;
        if (Objects.isNull(textValue)){
            return result;
        }
        // Extra fraction digits are rounded half up, so 1.235 at scale 2 gives 1.24.
        textValue = textValue.setScale(formatDecimal, RoundingMode.HALF_UP);
        DecimalFormat format = null;
        // Grouping needs both flags; otherwise toPlainString is used, which never gives exponent
        // notation.
        if (groupFormattedString&&thousandSeparator){
            StringBuilder sb = new StringBuilder("##,##0");
            if (formatDecimal >0){
                sb.append(".");
                // Adds one zero per scale digit, so scale 2 builds "##,##0.00" and 1234.5 prints
                // as "1,234.50".
                while (formatDecimal-->0){
                    sb.append("0");
                }
            }
            format = new DecimalFormat(sb.toString());
            result =format.format(textValue);
        }else{
            result = textValue.toPlainString();
        }
        // The value is not multiplied by 100, so 12.5 at scale 2 becomes "12.50%".
        if (!digit){
            result = result + "%";
        }
        return result;
    }

    public static String formatByProp(NoCodeDecimalProp prop,BigDecimal textValue,boolean groupFormattedString){
        // A null prop yields null even when textValue is set.
        if (prop == null) {
            return null;
        }
        return format(textValue,prop.getScale(),groupFormattedString,prop.getThousandsSeparator(),prop.isDigit());
    }

}
