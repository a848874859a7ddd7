/*
 * Copies values from a list of query-result DynamicObjects into a single object of a load-style
 * DynamicObjectType, limited to the selected field paths. The two public entry points differ only
 * in where the target comes from, either a fresh instance of targetType or a new row appended to
 * an entry collection. Both hand off to the private loop, which lets a PropertyHandle from
 * PropertyHandleFactory copy each selected property from the whole source list.
 */
package kd.bos.nocode.restapi.handle;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.StringUtil;

public class QueryApiFormatUtil {

    private QueryApiFormatUtil() {
    }

    public static DynamicObject queryObjToLoadObj(List<DynamicObject> sourceList, DynamicObjectType targetType,
                                                  Set<String> select, String fullParentPropName) {
        if (CollectionUtil.isEmpty(sourceList)) {
            // A null or empty list yields null, and no instance is created.
            return null;
        }
        DynamicObject target = (DynamicObject) targetType.createInstance();
        queryObjToLoadObj(sourceList, targetType, select, fullParentPropName, target);
        return target;
    }

    public static DynamicObject queryObjToLoadObj(List<DynamicObject> sourceList, DynamicObjectCollection entry,
                                                  Set<String> select, String fullParentPropName) {
        if (CollectionUtil.isEmpty(sourceList)) {
            // The check comes before addNew, so an empty source list leaves the entry collection
            // unchanged.
            return null;
        }
        DynamicObject target = entry.addNew();
        queryObjToLoadObj(sourceList, entry.getDynamicObjectType(), select, fullParentPropName, target);
        return target;
    }

    private static void queryObjToLoadObj(List<DynamicObject> sourceList, DynamicObjectType targetType, Set<String> select, String fullParentPropName, DynamicObject target) {
        // Target properties are matched against select by path. On the main table (empty or "$"
        // parent) the key is the bare name, otherwise it is "parent.name", e.g. "entry.qty";
        // properties that do not match are left untouched.
        for (IDataEntityProperty property : targetType.getProperties()) {
            if (DynamicPropertyUtil.notIncludeProperty(property)) {
                continue;
            }

            // masterid is never copied, even when it is selected.
            if ("masterid".equals(property.getName())) {
                continue;
            }

            String key;
            if (StringUtil.isEmpty(fullParentPropName) || "$".equals(fullParentPropName)) {
                key = "";
            } else {
                key = fullParentPropName;
            }
            key = StringUtil.isEmpty(key) ? property.getName() : key + "." + property.getName();
            if (select.contains(key)) {
                // Each handle receives the entire source list, not one record, and writes its
                // result into target.
                PropertyHandle propertyHandle = PropertyHandleFactory.createHandle(fullParentPropName, property, select);
                propertyHandle.copyValue(sourceList, target);
            }
        }
    }

}
