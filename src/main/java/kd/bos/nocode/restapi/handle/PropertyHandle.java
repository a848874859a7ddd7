package kd.bos.nocode.restapi.handle;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description: 属性处理器
 */
public interface PropertyHandle {

    /**
     * 从数据对象中获取到属性值，然后将该属性的值格式化后放到数据响应对象中
     *
     * @param jsonObj 数据对象               {"id":"1","number":"M001"}
     * @param dataRow 结构相同的数据响应对象   {"id":"",number:""}
     */
    void copyValue(DynamicObject jsonObj, Map<String, Object> dataRow, boolean withDisplayName);

    /**
     * 从数据行中获取到属性值，然后将该属性的值格式化后放到数据响应对象中
     *
     * @param row     数据行                 {"id":"1","number":"M001"}
     * @param dataRow 结构相同的数据响应对象   {"id":"",number:""}
     */
    void copyValue(Row row, Map<String, Object> dataRow, boolean withDisplayName);

    /**
     * 直接将值转换
     *
     * @param values {"id":"","number":""}
     */
    void copyValue(List<DynamicObject> values, DynamicObject dataObject);

    /**
     * 格式化值
     *
     * @param json 存储value的数据对象
     */
    Object formatValue(DynamicObject json);

    /**
     * Same as formatValue, but returns the result as a string.
     */
    String formatStringValue(DynamicObject json);

    Object formatValue(Row row);

    String formatStringValue(Row row);

    /**
     * Formats a list of raw values without a source object.
     */
    List<Object> formatValue(List<Object> values);
}
