/*
 * Turns DynamicObject records into ordered key-value maps for API output, keeping only the fields
 * a caller selected. getPrefixMap first splits the select set into a map from each parent path
 * ("$" for the main table) to the field names under it. toMap then takes the set for its
 * fullParentPropName, adds "id", and lets a PropertyHandle from PropertyHandleFactory copy each
 * matching property, passing the whole prefix map along. The list methods loop toMap over arrays
 * or collections and drop empty results. toMapListRootByColumn instead formats whole columns at
 * once and rebuilds rows by index.
 */
package kd.bos.nocode.restapi.handle;

import java.util.ArrayList;
import java.util.Arrays;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.property.NoCodeComboProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.ComparatorUtil;
import kd.bos.nocode.restapi.handle.prop.CommonPropHandle;

public class PropertyHandleUtil {

    private PropertyHandleUtil() {
    }

    /**
     * 转换 Map List
     * @param entityName            实体Id
     * @param fullParentPropName    父类全字段名称
     * @param sources    数据
     * @param selectFieldSet          选择字段
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    public static List<Map<String, Object>> toMapListRoot2RefBill(String entityName, String fullParentPropName,
                                                                  DynamicObject[] sources,
                                                                  Set<String> selectFieldSet) {
        // The prefix map is built before the empty check, so selectFieldSet must not be null even
        // when sources is empty.
        Map<String, Set<String>> prefixMap = getPrefixMap(selectFieldSet);
        if (sources == null || sources.length == 0) {
            // A mutable ArrayList is returned here, unlike the immutable empty lists of the other
            // root methods, so callers may add to it.
            return new ArrayList<>(0);
        }
        // 构建数据
        List<Map<String, Object>> list = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            // Each record's own primary key is passed as id, and true asks the handles to copy
            // formatted string values; empty maps are dropped, so the list can be shorter than the
            // input.
            Map<String, Object> map = PropertyHandleUtil.toMap(source.getPkValue(), entityName,
                    fullParentPropName, source, prefixMap, true);
            // 加入
            if (!CollectionUtil.isEmpty(map)) {
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 格式化自定义格式json
     * @param entityName            实体Id
     * @param fullParentPropName    父类全字段名称
     * @param sources    数据
     * @param selectFieldSet          选择字段
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    public static List<Map<String, Object>> formatCustomJsonMap(String entityName, String fullParentPropName,
                                                                  DynamicObject[] sources,
                                                                  Set<String> selectFieldSet) {
        if (sources == null || sources.length == 0) {
            return new ArrayList<>(0);
        }
        // 构建数据
        List<Map<String, Object>> list = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            // Delegates per record to the formatCustomJsonMap overload, which rebuilds the prefix
            // map from selectFieldSet for every record rather than once per call.
            Map<String, Object> map = PropertyHandleUtil.formatCustomJsonMap(source.getPkValue(), entityName,
                    fullParentPropName, source, selectFieldSet);
            // 加入
            if (!CollectionUtil.isEmpty(map)) {
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 转换 Map List
     * @param entityName            实体Id
     * @param fullParentPropName    父类全字段名称
     * @param sources    数据
     * @param selectFieldSet          选择字段
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    public static List<Map<String, Object>> toMapListRoot(String entityName, String fullParentPropName,
                                                          DynamicObject[] sources, Set<String> selectFieldSet) {
        Map<String, Set<String>> prefixMap = getPrefixMap(selectFieldSet);
        if (sources == null || sources.length == 0) {
            return Collections.emptyList();
        }
        // 构建数据
        List<Map<String, Object>> list = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            // false keeps raw values rather than formatted strings.
            Map<String, Object> map = PropertyHandleUtil.toMap(source.getPkValue(), entityName,
                    fullParentPropName, source, prefixMap, false);
            // 加入
            if (!CollectionUtil.isEmpty(map)) {
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 转换 Map List,清洗数据专用转Id类型统一返回基础类型
     * @param entityName            实体Id
     * @param fullParentPropName    父类全字段名称
     * @param sources    数据
     * @param selectFieldSet          选择字段
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    public static List<Map<String, Object>> toMapListRootForQingData(String entityName, String fullParentPropName,
                                                          DynamicObject[] sources, Set<String> selectFieldSet) {
        Map<String, Set<String>> prefixMap = getPrefixMap(selectFieldSet);
        if (sources == null || sources.length == 0) {
            return Collections.emptyList();
        }
        // 构建数据
        List<Map<String, Object>> list = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            // The trailing true is the isQing flag handed on to PropertyHandleFactory; string
            // formatting stays off.
            Map<String, Object> map = PropertyHandleUtil.toMap(source.getPkValue(), entityName,
                    fullParentPropName, source, prefixMap, false, true);
            // 加入
            if (!CollectionUtil.isEmpty(map)) {
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Groups dotted select paths by everything before the last dot and maps each group to its
     * trailing field names. Example: {"name", "entry.qty", "entry.sub.x"} gives "entry" -> {"qty"}
     * and "entry.sub" -> {"x"}. The computed "$" group of undotted names is discarded, and "$"
     * instead maps to the caller's selectFieldSet object itself, dotted paths included.
     */
    private static Map<String, Set<String>> getPrefixMap(Set<String> selectFieldSet) {
        // 准备数据
        Map<String, Set<String>> prefixMap = new HashMap<>(16);
        prefixMap.put("$", selectFieldSet);
        @SuppressWarnings("unchecked")
		LinkedHashMap<String, LinkedHashSet<String>> tmpMap = selectFieldSet.stream()
                .sorted(ComparatorUtil.getStringComparator())
                // 根据字符串最后的.分割,倒数第一个分割符如果不存在
                // 前缀设置为$,表示主表字段,如果存在,就前缀就是该字符
                .collect(Collectors.groupingBy(it -> {
                    int endIndex = it.lastIndexOf('.');
                    if (endIndex != -1) {
                        return it.substring(0, endIndex);
                    }
                    return "$";
                }, LinkedHashMap::new, Collectors.mapping(it -> {
                    int indexOf = it.lastIndexOf('.');
                    if (indexOf != -1) {
                        return it.substring(indexOf + 1);
                    }
                    return it;
                }, Collectors.toCollection(LinkedHashSet::new))));
        // Removing the computed "$" group stops putAll from overwriting the original set stored
        // under "$".
        tmpMap.remove("$");
        prefixMap.putAll(tmpMap);
        return prefixMap;
    }

    /**
     * 转换 Map List
     * @param id                    Id
     * @param entityName            实体Id
     * @param fullParentPropName    父类全字段名称
     * @param sources    数据
     * @param prefixMap          选择字段
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    public static List<Map<String, Object>> toMapList(Object id, String entityName, String fullParentPropName,
                                                      DynamicObjectCollection sources,
                                                      Map<String, Set<String>> prefixMap,
                                                      boolean useFormatStringValue) {
        // A null or empty collection yields an immutable empty list.
        if (sources == null || sources.isEmpty()) {
            return Collections.emptyList();
        }
        // 构建数据
        List<Map<String, Object>> list = new ArrayList<>(sources.size());
        for (DynamicObject source : sources) {
            // Unlike the root methods, every row receives the same caller-supplied id rather than
            // its own primary key.
            Map<String, Object> map = PropertyHandleUtil.toMap(id, entityName, fullParentPropName, source, prefixMap, useFormatStringValue);
            // 加入
            if (!CollectionUtil.isEmpty(map)) {
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 转换 Map
     * @param id                    Id
     * @param entityName            实体Id
     * @param fullParentPropName    父类全字段名称
     * @param source    数据
     * @param selectFieldSet          选择字段
     * @return 处理后的数据
     */
    public static Map<String, Object> toMap(Object id, String entityName, String fullParentPropName,
    		 DynamicObject source,
    		 Set<String> selectFieldSet, boolean useFormatStringValue) {
        // A fresh prefix map is built from the flat select set on each call; if fullParentPropName
        // matches no prefix, only id is copied.
        Map<String, Set<String>> prefixMap = getPrefixMap(selectFieldSet);
    	return toMap(id, entityName, fullParentPropName, source, prefixMap, useFormatStringValue);
    }

    public static Map<String, Object> formatCustomJsonMap(Object id, String entityName, String fullParentPropName, DynamicObject source,
                                                    Set<String> selectFieldSet){
        Map<String, Set<String>> prefixMap = getPrefixMap(selectFieldSet);
        if (source == null) {
            // A null source gives an immutable empty map, which the list builders treat as empty
            // and skip.
            return Collections.emptyNavigableMap();
        }
        // 主要是显示id
        Set<String> set = prefixMap.get(fullParentPropName);
        if (set == null) {
            set = new HashSet<>(1);
        }
        set.add("id");
        IDataEntityType dataEntityType = source.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        Map<String, Object> map = new LinkedHashMap<>(set.size());
        for (String s : set) {
            IDataEntityProperty property = properties.get(s);
            if (property == null || DynamicPropertyUtil.notIncludeProperty(property)) {
                continue;
            }

            PropertyHandle propertyHandle = PropertyHandleFactory.createHandle(id, entityName,
                    fullParentPropName, property, prefixMap, false);
            // Combo and decimal properties bypass the factory's handle and use CommonPropHandle,
            // and every value here is copied unformatted.
            if (property instanceof NoCodeComboProp || property instanceof NoCodeDecimalProp) {
                propertyHandle = new CommonPropHandle(property);
            }
            propertyHandle.copyValue(source, map, false);
        }
        return map;
    }

    /**
     * 转换 Map
     * @param id                    Id
     * @param entityName            实体Id
     * @param fullParentPropName    父类全字段名称
     * @param source    数据
     * @param prefixMap          选择字段
     * @return 处理后的数据
     */
    public static Map<String, Object> toMap(Object id, String entityName, String fullParentPropName,
                                            DynamicObject source, Map<String, Set<String>> prefixMap,
                                            boolean useFormatStringValue){
        // Delegates with isQing set to false.
        return toMap(id, entityName, fullParentPropName, source, prefixMap, useFormatStringValue, false);
    }

    public static Map<String, Object> toMap(Object id, String entityName, String fullParentPropName,
                                     DynamicObject source, Map<String, Set<String>> prefixMap,
                                     boolean useFormatStringValue, boolean isQing) {
        if (source == null) {
            return Collections.emptyNavigableMap();
        }
        // 主要是显示id
        Set<String> set = prefixMap.get(fullParentPropName);
        if (set == null) {
            set = new HashSet<>(1);
        }
        set.add("id");
        IDataEntityType dataEntityType = source.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Map keys follow the iteration order of the field set: comparator order for nested
        // prefixes, the caller's own order for "$".
        Map<String, Object> map = new LinkedHashMap<>(set.size());
        for (String s : set) {
            IDataEntityProperty property = properties.get(s);
            // Names not found on this record's type, or rejected by notIncludeProperty, are
            // skipped without error.
            if (property == null || DynamicPropertyUtil.notIncludeProperty(property)) {
                continue;
            }

            // The whole prefix map and the isQing flag go to the factory together with the parent
            // path, so the chosen handle can see fields selected under other prefixes.
            PropertyHandle propertyHandle = PropertyHandleFactory.createHandle(id, entityName,
                    fullParentPropName, property, prefixMap, isQing);
            propertyHandle.copyValue(source, map, useFormatStringValue);
        }
        return map;
    }

    /**
     * 转换 Map List
     * @param entityName            实体Id
     * @param fullParentPropName    父类全字段名称
     * @param sources    数据
     * @param selectFieldSet          选择字段
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    public static List<Map<String, Object>> toMapListRootByColumn(String entityName, String fullParentPropName,
                                                                  DynamicObject[] sources, Set<String> selectFieldSet) {
        Map<String, Set<String>> prefixMap = getPrefixMap(selectFieldSet);
        if (sources == null || sources.length == 0) {
            return Collections.emptyList();
        }
        // As in toMap, the "$" set is the caller's own and gains "id".
        final Set<String> set = prefixMap.get(fullParentPropName) == null ? new HashSet<>(1) : prefixMap.get(fullParentPropName);
        set.add("id");
        // 构建数据
        Map<String, List<Object>> columnDataMap = new HashMap<>(16);
        // 构建字段数据
        DataEntityPropertyCollection properties = getDataEntityProperties(entityName, fullParentPropName);
        for (String field : set) {
            IDataEntityProperty property = properties.get(field);
            if(Objects.isNull(property) || DynamicPropertyUtil.notIncludeProperty(property)){
                continue;
            }
            // The handle gets id 0L and the overload without a format flag, since it formats one
            // column across many records.
            PropertyHandle propertyHandle = PropertyHandleFactory.createHandle(
                    0L, entityName, fullParentPropName, property, prefixMap);
            List<Object> columnData = toColumnData(sources, field, propertyHandle);
            columnDataMap.put(field, columnData);
        }

        // 根据每行数据转rowdata
        int rowSize = columnDataMap.get("id").size();
        List<Map<String, Object>> list = new ArrayList<>(rowSize);
        for (int i = 0;i<rowSize;i++) {
            int tempI = i;
            // HashMap rows do not keep select order; each row's keys are exactly the fields that
            // produced a column.
            Map<String, Object> map = new HashMap<>(selectFieldSet.size());
            columnDataMap.forEach((key, value) -> map.put(key, value.get(tempI)));
            list.add(map);
        }
        return list;
    }

    /**
     * Reads the field from every record into a list in source order, then lets the handle convert
     * the whole list in one formatValue call. The property is looked up on each record's own type,
     * and a reference-bill property whose complex type is null contributes null instead of reading
     * the value.
     */
    private static List<Object> toColumnData(DynamicObject[] sources, String field, PropertyHandle propertyHandle) {
        List<Object> sourceValueList =
                Arrays.stream(sources)
                        .map(e -> {
                            IDataEntityProperty dp = e.getDataEntityType().getProperties().get(field);
                            if(dp instanceof NoCodeRefBillProp && ((NoCodeRefBillProp) dp).getComplexType() == null){
                                return null;
                            }
                            return e.get(field);
                        }).collect(Collectors.toList());
        return propertyHandle.formatValue(sourceValueList);
    }

    /**
     * For "$" the main entity's properties are returned. Any other path, including null, casts the
     * cached type to NoCodeBillEntityType and takes the sub-entity registered under that full path
     * from getAllEntities.
     */
    private static DataEntityPropertyCollection getDataEntityProperties(String entityName, String fullParentPropName) {
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (isNotMainTable(fullParentPropName)) {
            dataEntityType = ((NoCodeBillEntityType) dataEntityType).getAllEntities().get(fullParentPropName);
        }
        return dataEntityType.getProperties();
    }

    private static boolean isMainTable(String fullParentPropName) {
        return "$".equalsIgnoreCase(fullParentPropName);
    }

    private static boolean isNotMainTable(String fullParentPropName) {
        return !isMainTable(fullParentPropName);
    }

}
