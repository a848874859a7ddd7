/*
 * A property that references another bill by entity number and names that bill's display fields as
 * comma-separated text.
 */
package kd.bos.nocode.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * @description: 无代码引用单据属性：引用的单据及其显示字段
 */
public interface INoCodeRefBillProp extends IDataEntityProperty {

    /**
     * 引用单据的实体标识
     */
    String getBillEntityNumber();

    /**
     * 显示字段，以逗号分隔
     */
    String getPropsDisplay();

    /**
     * 主显示字段：第一个显示字段
     */
    default String getMainDisplayProperty() {
        String propsDisplay = getPropsDisplay();
        // With no comma, split returns the whole text, so "billname" stays "billname" and "a,b"
        // gives "a"; a null list gives null.
        return propsDisplay == null ? null : propsDisplay.split(",")[0];
    }
}
