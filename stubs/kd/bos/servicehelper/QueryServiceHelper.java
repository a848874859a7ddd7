// Stand-in of the host platform, not part of the library: queries over the saved records. Each
// selected path ("name", "customer.number", "entry.qty", "item alias") is a column; an entry or
// multi-select field gives one row per row of it; a reference gives its id, 0 when empty; a field
// of an entry may be named without its entry.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        // In this stub, algoKey and orderBys are ignored, so rows come back in the order the
        // records load, unlike the platform, which sorts the result by orderBys.
        return new DataSet(query(entityName, selectFields, filters, Row::new));
    }

    /**
     * The same rows as flat objects, one property a column.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType flatType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(flatType);
        for (String column : columns(selectFields).keySet()) {
            flatType.addProperty(new DynamicProperty(column));
        }
        rows.addAll(query(entityName, selectFields, filters, values -> {
            DynamicObject row = new DynamicObject(flatType);
            values.forEach(row::set);
            return row;
        }));
        return rows;
    }

    private static <R> List<R> query(String entityName, String selectFields, QFilter[] filters, Function<Map<String, Object>, R> rowMaker) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, String[]> columns = columns(selectFields);
        columns.replaceAll((column, path) -> fullPath(type, path));
        Set<String> collections = columns.values().stream().map(path -> path[0])
                .filter(name -> type.getProperty(name) instanceof DynamicCollectionProperty)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<R> rows = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
            List<Map<String, DynamicObject>> combinations = Collections.singletonList(new LinkedHashMap<>());
            for (String collection : collections) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                List<DynamicObject> collectionRows = new ArrayList<>(record.getDynamicObjectCollection(collection));
                if (collectionRows.isEmpty()) {
                    collectionRows.add(null);
                }
                for (Map<String, DynamicObject> combination : combinations) {
                    for (DynamicObject collectionRow : collectionRows) {
                        Map<String, DynamicObject> extended = new LinkedHashMap<>(combination);
                        extended.put(collection, collectionRow);
                        next.add(extended);
                    }
                }
                combinations = next;
            }
            for (Map<String, DynamicObject> combination : combinations) {
                Map<String, Object> values = new LinkedHashMap<>();
                columns.forEach((column, path) -> values.put(column, value(record, path, combination)));
                rows.add(rowMaker.apply(values));
            }
        }
        return rows;
    }

    /**
     * Column name to path: "entry.qty" is itself, "entry.qty qty" and "entry.qty as qty" are "qty".
     */
    private static Map<String, String[]> columns(String selectFields) {
        Map<String, String[]> columns = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            columns.put(words[words.length - 1], words[0].split("\\."));
        }
        return columns;
    }

    /**
     * A path whose first name is a field of an entry, not of the bill, gets the entry put before it.
     */
    private static String[] fullPath(DynamicObjectType type, String[] path) {
        if (type.getProperty(path[0]) != null) {
            return path;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(path[0]) != null) {
                String[] full = new String[path.length + 1];
                full[0] = property.getName();
                System.arraycopy(path, 0, full, 1, path.length);
                return full;
            }
        }
        return path;
    }

    private static Object value(DynamicObject record, String[] path, Map<String, DynamicObject> combination) {
        Object current = record;
        DynamicProperty property = null;
        for (int i = 0; i < path.length; i++) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject object = (DynamicObject) current;
            property = object.getDataEntityType().getProperty(path[i]);
            current = i == 0 && combination.containsKey(path[0]) ? combination.get(path[0]) : object.get(path[i]);
        }
        if (current instanceof DynamicObject) {
            return ((DynamicObject) current).getPkValue();
        }
        boolean reference = property instanceof DynamicComplexProperty || property instanceof DynamicCollectionProperty;
        return current == null && reference ? (Object) 0L : current;
    }
}
