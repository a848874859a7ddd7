/*
 * Holds one combo option's value and LocaleString name in final fields; ComboItemUtils builds
 * these from ValueMapItem options.
 */
package kd.bos.nocode.ext.constant;

import kd.bos.dataentity.entity.LocaleString;

/**
 * @description: 下拉选项：值和名称，按接口返回
 */
public class ValueMapItemVO {

    private final String value;

    private final LocaleString name;

    public ValueMapItemVO(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
