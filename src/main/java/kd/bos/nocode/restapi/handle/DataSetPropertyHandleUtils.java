/*
 * Turns rows of a DataSet into lists of field maps, either column by column
 * (toMapListRootByColumn) or one Row at a time (toMap). getPrefixMap groups the selected field
 * paths such as "entry1.qty" into parent path → child names, with "$" standing for the main table.
 * The parent path picks which entity's properties are looked up, and each included property is
 * formatted through a PropertyHandle from PropertyHandleFactory. "id" is always added to the
 * fields that get formatted. PROP_TO_TARGET_TYPE maps property classes to the Java type of their
 * returned value and is exposed through getPropToTargetType.
 */
package kd.bos.nocode.restapi.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.restapi.common.util.ComparatorUtil;

import org.jetbrains.annotations.NotNull;

/**
 * @Class {@link DataSetPropertyHandleUtils}
 * @Description 参考单据属性处理工具类，将 DataSet 行数据转换成 map
 **/
@Deprecated
public abstract class DataSetPropertyHandleUtils {

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(DataSetPropertyHandleUtils.class);

    /**
     * 属性类型 >>  返回值类型
     */
    static Map<Class<? extends IDataEntityProperty>, Class<?>> PROP_TO_TARGET_TYPE = new HashMap<>(16);

    static {
        // Filled once when the class loads; the map is a mutable, non-final static, so any change
        // made through it is seen by every caller.
        PROP_TO_TARGET_TYPE.put(TextProp.class, String.class);
        PROP_TO_TARGET_TYPE.put(DecimalProp.class, BigDecimal.class);
        PROP_TO_TARGET_TYPE.put(BigIntProp.class, long.class);
        PROP_TO_TARGET_TYPE.put(ComboProp.class, String.class);
        PROP_TO_TARGET_TYPE.put(DateTimeProp.class, long.class);
        PROP_TO_TARGET_TYPE.put(PictureProp.class, String.class);
        PROP_TO_TARGET_TYPE.put(NoCodeMulRefBillProp.class, String.class);
        PROP_TO_TARGET_TYPE.put(NoCodeRefBillProp.class, String.class);
    }

    /**
     * 私有化构造器
     **/
    private DataSetPropertyHandleUtils() {
    }

    /**
     * 根据单据的属性列表，查询出对应的值列表
     *
     * @param entityName  实体标识
     * @param sources     单据属性列表
     * @param selectField 选择字段
     * @return {@link List<Map<String, Object>>}
     */
    public static List<Map<String, Object>> toMapListRoot(String entityName, DataSet sources, Set<String> selectField) {
        // "$" is the parent path for the main table, so root callers need not pass it.
        return toMapListRoot(entityName, "$", sources, selectField);
    }

    /**
     * 根据单据的属性列表，查询出对应的值列表
     *
     * @param entityName         实体标识
     * @param fullParentPropName 当前属性列表的父属性名称
     * @param sources            单据属性列表
     * @param selectFieldSet     选择字段
     * @return {@link List<Map<String, Object>>}
     */
    public static List<Map<String, Object>> toMapListRoot(String entityName, String fullParentPropName, DataSet sources, Set<String> selectFieldSet) {
        return toMapListRootByColumn(entityName, fullParentPropName, sources, selectFieldSet);
    }

    /**
     * 根据字段，按列操作数据
     *
     * @param entityName         实体标识
     * @param fullParentPropName 当前属性列表的父属性名称
     * @param sources            单据属性列表
     * @param selectFieldSet     选择字段
     * @return {@link List<Map<String, Object>>}
     */
    public static List<Map<String, Object>> toMapListRootByColumn(String entityName, String fullParentPropName, DataSet sources, Set<String> selectFieldSet) {
        // The prefix map is built before the null check, so selectFieldSet must be non-null even
        // when sources is null.
        Map<String, Set<String>> prefixMap = getPrefixMap(selectFieldSet);
        if (Objects.isNull(sources)) {
            return Collections.emptyList();
        }
        int length;
        // The count runs on a copy, closed by try-with-resources, so the cursor of sources is left
        // unread for the per-column passes below.
        try (DataSet countCopy = sources.copy()) {
            length = countCopy.count("id", false);
        }
        if (length == 0) {
            return Collections.emptyList();
        }
        // Formats the fields selected under the parent path plus "id"; a parent with no selected
        // fields still yields the id column.
        Set<String> set = prefixMap.get(fullParentPropName);
        if (set == null) {
            set = new HashSet<>(1);
        }
        set.add("id");

        Map<String, List<Object>> columnDataMap = new HashMap<>(16);
        DataEntityPropertyCollection properties = getDataEntityProperties(entityName, fullParentPropName);
        for (String field : set) {
            // A field with no matching property, or one excluded by notIncludeProperty, produces
            // no column, so that key is absent from every row map.
            IDataEntityProperty property = properties.get(field);
            // 属性不存在或属性不参与处理，跳过
            if (Objects.isNull(property) || DynamicPropertyUtil.notIncludeProperty(property)) {
                continue;
            }

            // The handle gets id 0L because a column spans many records and no single primary key
            // applies.
            PropertyHandle propertyHandle = PropertyHandleFactory.createHandle(0L, entityName, fullParentPropName, property, prefixMap);

            // Each column is read from its own fresh copy of sources, so columns are independent
            // of one another's cursor position.
            List<Object> columnData = toColumnData(sources, field, propertyHandle, properties, length);
            columnDataMap.put(field, columnData);
        }

        // 以 id 列的数据量作为行数
        final int rowSize = columnDataMap.get("id").size();
        List<Map<String, Object>> list = new ArrayList<>(rowSize);
        // 按行封装返回数据
        for (int i = 0; i < rowSize; i++) {
            // The loop index is copied into a local because the lambda below may capture only an
            // effectively final variable.
            int tempI = i;
            Map<String, Object> map = new HashMap<>(selectFieldSet.size());
            columnDataMap.forEach((key, value) -> map.put(key, value.get(tempI)));
            list.add(map);
        }

        return list;
    }

    /**
     * 从DataSet里边，获取到整列的数据，之后进行处理
     *
     * @param sources        数据源
     * @param field          字段
     * @param propertyHandle 属性代理实现类
     * @param properties     实体属性
     * @param length         长度
     * @return {@link List<Object>}
     */
    private static List<Object> toColumnData(DataSet sources, String field, PropertyHandle propertyHandle,
                                             DataEntityPropertyCollection properties, int length) {
        List<Object> sourceValueList = new ArrayList<>(length);
        // 使用副本遍历，避免移动 sources 的游标
        try (DataSet sourceCopy = sources.copy()) {
            while (sourceCopy.hasNext()) {
                // 先取一行数据，在根据字段，到行里面取字段值
                Row row = sourceCopy.next();
                // A NoCodeRefBillProp with no complex type yields null for each row instead of
                // skipping the row, so the column keeps the same length as the others.
                IDataEntityProperty dp = properties.get(field);
                if (dp instanceof NoCodeRefBillProp && ((NoCodeRefBillProp) dp).getComplexType() == null) {
                    sourceValueList.add(null);
                    continue;
                }
                sourceValueList.add(row.get(field));
            }
        }
        // The whole column goes to the handle's list formatValue, which in the base handle applies
        // list-scene masking.
        return propertyHandle.formatValue(sourceValueList);
    }

    /**
     * 参考单据：转换成map
     *
     * @param entityName     实体标识
     * @param src            源
     * @param selectFieldSet 选择字段
     * @return {@link Map<String, Object>}
     */
    public static Map<String, Object> toMap(String entityName, Row src, Set<String> selectFieldSet) {
        return toMap(entityName, src, "$", selectFieldSet);
    }

    /**
     * 参考单据：转换成map
     *
     * @param entityName         实体标识
     * @param src                源
     * @param fullParentPropName 当前属性列表的父属性名称
     * @param selectFieldSet     选择字段
     * @return {@link Map<String, Object>}
     */
    public static Map<String, Object> toMap(String entityName, Row src, String fullParentPropName, Set<String> selectFieldSet) {
        Map<String, Set<String>> prefixMap = getPrefixMap(selectFieldSet);
        // The primary key name comes from entity metadata; its value in the row becomes the id
        // given to every handle.
        String pk = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        return toMap(src.get(pk), entityName, fullParentPropName, src, prefixMap, false);
    }

    /**
     * Fields are sorted with ComparatorUtil's string comparator, then grouped by the text before
     * the last dot ("$" when there is no dot), keeping the text after it as the child name, in
     * insertion order. Example: {"name","entry1.qty","entry1.sub.price"} gives "$":{name},
     * "entry1":{qty}, "entry1.sub":{price}.
     */
    public static Map<String, Set<String>> getPrefixMap(Set<String> selectFieldSet) {
        Map<String, Set<String>> prefixMap = selectFieldSet.stream()
                .sorted(ComparatorUtil.getStringComparator())
                .collect(Collectors.groupingBy(it -> {
                            int endIndex = it.lastIndexOf('.');
                            if (endIndex != -1) {
                                return it.substring(0, endIndex);
                            } else {
                                return "$";
                            }
                        },
                        LinkedHashMap::new,
                        Collectors.mapping(it -> {
                            int indexOf = it.lastIndexOf('.');
                            if (indexOf != -1) {
                                return it.substring(indexOf + 1);
                            } else {
                                return it;
                            }
                        }, Collectors.toCollection(LinkedHashSet::new))));
        logger.debug("prefixMap={}", prefixMap);
        return prefixMap;
    }

    private static Map<String, Object> toMap(Object id, String entityName, String fullParentPropName, Row src, Map<String, Set<String>> prefixMap, boolean useFormatStringValue) {
        if (src == null) {
            // A null row returns an immutable empty map, which callers must not modify.
            return Collections.emptyNavigableMap();
        }
        // getFormatFieldSet adds "id" into the set stored inside prefixMap, so the caller's map is
        // changed as well.
        Set<String> set = getFormatFieldSet(fullParentPropName, prefixMap);

        DataEntityPropertyCollection properties = getDataEntityProperties(entityName, fullParentPropName);

        Map<String, Object> map = new LinkedHashMap<>(set.size());

        for (String field : set) {
            IDataEntityProperty property = properties.get(field);
            // 属性不存在或属性不参与处理，跳过
            if (property == null || DynamicPropertyUtil.notIncludeProperty(property)) {
                continue;
            }

            PropertyHandle propertyHandle = PropertyHandleFactory.createHandle(id, entityName, fullParentPropName, property, prefixMap, true);

            // For a Row the handle writes under its full dotted path, so child-table values land
            // under keys like "entry1.qty".
            propertyHandle.copyValue(src, map, useFormatStringValue);
        }

        // 不是主表的情况，再合并主表字段的值
        if (isNotMainTable(fullParentPropName)) {
            // A prefix map with no "$" entry falls back to an empty set, so only "id" is formatted
            // for the main table.
            Map<String, Object> mainTableRow = toMap(entityName, src, "$", prefixMap.getOrDefault("$", Collections.emptySet()));
            map.putAll(mainTableRow);
        }
        return map;
    }

    @NotNull
    public static Set<String> getFormatFieldSet(String fullParentPropName, Map<String, Set<String>> prefixMap) {
        Set<String> set = prefixMap.get(fullParentPropName);
        if (set == null) {
            set = new HashSet<>(1);
        }
        set.add("id");
        return set;
    }

    static DataEntityPropertyCollection getDataEntityProperties(String entityName, String fullParentPropName) {
        // For a child table the properties come from the sub-entity registered under the parent
        // path in the NoCodeBillEntityType's entity map, which requires the entity type to be of
        // that class.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (isNotMainTable(fullParentPropName)) {
            // 子表取对应子实体的属性
            dataEntityType = ((NoCodeBillEntityType) dataEntityType).getAllEntities().get(fullParentPropName);
        }
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        logger.debug("properties={}", properties.stream().map(IMetadata::getName).collect(Collectors.toList()));
        return properties;
    }

    private static boolean isMainTable(String fullParentPropName) {
        return "$".equalsIgnoreCase(fullParentPropName);
    }

    public static boolean isNotMainTable(String fullParentPropName) {
        return !isMainTable(fullParentPropName);
    }

    /**
     * Returns the live static map itself, so changes through it affect every other caller.
     */
    public static Map<Class<? extends IDataEntityProperty>, Class<?>> getPropToTargetType() {
        return PROP_TO_TARGET_TYPE;
    }
}
