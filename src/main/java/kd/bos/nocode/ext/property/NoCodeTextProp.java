/*
 * A single-line text property whose textValidType classifies the text; the setups pass "pwd" for a
 * password field and null for plain fields.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * @description: 无代码单行文本字段，textValidType 为 "pwd" 时是密码
 */
public class NoCodeTextProp extends TextProp {

    private final String textValidType;

    public NoCodeTextProp(String name, String textValidType) {
        super(name);
        this.textValidType = textValidType;
    }

    public String getTextValidType() {
        return textValidType;
    }
}
