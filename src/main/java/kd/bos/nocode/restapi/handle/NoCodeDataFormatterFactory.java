package kd.bos.nocode.restapi.handle;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

/**
 * @Class {@link NoCodeDataFormatterFactory}
 * @Description 格式化器工厂
 **/
public class NoCodeDataFormatterFactory {

    /**
     * 获取 field 格式化
     *
     * @param entityNumber   实体名称
     * @param formatFieldSet 字段列表
     * @param filter         过滤条件
     * @return {@link NoCodeDataFormatter<Row, Map<String, Object>>}
     */
    public static NoCodeDataFormatter<Row, Map<String, Object>> getQingDataFormatter(String entityNumber, Set<String> formatFieldSet, QFilter filter) {
        // Each call builds a new formatter for the whole entity; nothing is cached.
        return new NoCodeQingDataFormatter(entityNumber, formatFieldSet, filter);
    }

    /**
     * 获取 field 格式化
     *
     * @param entityNumber 实体名称
     * @param entryPropName 子表属性名称
     * @param formatFieldSet 字段列表
     * @param filter 过滤条件
     * @return {@link NoCodeDataFormatter<Row, Map<String, Object>>}
     */
    public static NoCodeDataFormatter<Row, Map<String, Object>> getQingDataFormatterForEntry(String entityNumber,
                                                                                             String entryPropName,
                                                                                             Set<String> formatFieldSet,
                                                                                             QFilter filter) {
        // Same as above, but scoped to the one sub-table named by entryPropName.
        return new NoCodeQingDataFormatter(entityNumber, entryPropName, formatFieldSet, filter);
    }
}
