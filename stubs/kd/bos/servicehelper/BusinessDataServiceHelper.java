// Stand-in of the host platform, not part of the library: the records that the host saves, kept in
// memory. A record is loaded as a new object: references as objects of their type (looked up by id,
// null when gone), entries and multi-select fields as collections, multi-language texts as
// OrmLocaleValue.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * How many references deep a load follows, so that records referring to each other end.
     */
    private static final int REFERENCE_DEPTH = 3;
    private static final Map<String, List<DynamicObject>> RECORDS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private BusinessDataServiceHelper() {
    }

    /**
     * Stores the records under their entity, in place of those with the same id. A record or row
     * without an id gets a new one.
     */
    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            assignIds(record);
            List<DynamicObject> saved = RECORDS.computeIfAbsent(record.getDataEntityType().getName(), k -> new CopyOnWriteArrayList<>());
            saved.removeIf(r -> r.getPkValue().equals(record.getPkValue()));
            saved.add(record);
        }
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * The records of the entity that pass every filter; a null filter, or none, lets all pass. All fields are loaded.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return RECORDS.getOrDefault(entityName, new ArrayList<>()).stream()
                .filter(r -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(r)))
                .map(r -> load(r, type, REFERENCE_DEPTH))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, "");
    }

    /**
     * Refuses a record that does not exist.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject[] loaded = load(entityName, selectProperties, new QFilter("id", "=", pk).toArray());
        if (loaded.length == 0) {
            throw new KDException(new ErrorCode("", "Record " + pk + " of " + entityName + " does not exist"));
        }
        return loaded[0];
    }

    private static void assignIds(DynamicObject record) {
        if (record.getPkValue() == null || Long.valueOf(0L).equals(record.getPkValue())) {
            record.set("id", IDS.incrementAndGet());
        }
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                record.getDynamicObjectCollection(property).forEach(BusinessDataServiceHelper::assignIds);
            }
        }
    }

    private static DynamicObject load(DynamicObject record, DynamicObjectType type, int depth) {
        DynamicObject loaded = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (!record.containsProperty(property.getName())) {
                continue;
            }
            Object value = record.get(property.getName());
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = loaded.getDynamicObjectCollection(property);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(load(row, rows.getDynamicObjectType(), depth));
                }
                continue;
            }
            if (property instanceof DynamicComplexProperty) {
                value = loadReference(record, (DynamicComplexProperty) property, value, depth);
            } else if (value instanceof LocaleString) {
                OrmLocaleValue localeValue = new OrmLocaleValue();
                localeValue.putAll((LocaleString) value);
                value = localeValue;
            }
            loaded.set(property, value);
        }
        return loaded;
    }

    /**
     * The referenced record as an object of the property's type; an item-class field takes the
     * entity that its type field names.
     */
    private static DynamicObject loadReference(DynamicObject record, DynamicComplexProperty property, Object value, int depth) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (id == null || depth == 0) {
            return null;
        }
        DynamicObjectType refType;
        if (property instanceof ItemClassProp) {
            String entityName = record.getString(((ItemClassProp) property).getTypePropName());
            refType = entityName == null || entityName.isEmpty() ? null : EntityMetadataCache.getDataEntityType(entityName);
        } else {
            refType = property.getComplexType();
        }
        if (refType == null) {
            return null;
        }
        return RECORDS.getOrDefault(refType.getName(), new ArrayList<>()).stream()
                .filter(new QFilter("id", "=", id)::test)
                .findFirst().map(r -> load(r, refType, depth - 1)).orElse(null);
    }
}
