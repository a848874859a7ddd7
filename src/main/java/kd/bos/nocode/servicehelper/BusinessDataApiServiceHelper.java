/*
 * Loads one record by primary key through BusinessDataServiceHelper with an id-equality filter.
 * The overload that takes a type uses the type's name and an empty field list.
 */
package kd.bos.nocode.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataApiServiceHelper {

    private BusinessDataApiServiceHelper() {
    }

    /**
     * The record of that id, or null when it is gone.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        DynamicObject[] loaded = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter("id", "=", pk).toArray());
        // Only the first match is returned; when nothing matches, the result is null.
        return loaded.length == 0 ? null : loaded[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingleFromCache(pk, type.getName(), "");
    }
}
