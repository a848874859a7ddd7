// Stand-in of the host platform, not part of the library: one dimension of a flex field. Value
// type "1" is a basedata of valueSource, "2" an assistant data, "3" free text.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;

public class FlexProperty {
    private final String flexField;
    private final String valueType;
    private final String valueSource;
    private final String number;
    private final LocaleString name;

    public FlexProperty(String flexField, String valueType, String valueSource, String number, LocaleString name) {
        this.flexField = flexField;
        this.valueType = valueType;
        this.valueSource = valueSource;
        this.number = number;
        this.name = name;
    }

    public String getFlexField() {
        return flexField;
    }

    public String getValueType() {
        return valueType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getGLName() {
        return name.getLocaleValue();
    }
}
