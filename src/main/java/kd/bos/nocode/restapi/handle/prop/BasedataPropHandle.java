/*
 * Handles reference (basedata) fields: formatting reduces a referenced object to one display
 * value, and copying builds either a map or a loaded object. formatValue0 takes the name if the
 * object has that property, else the number, else the primary key. copyValue into a map delegates
 * to the parent first and then stores the object's toMap result under the field name. copyValue
 * from query rows collects the rows with a referenced id and builds a single object from them.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;
import kd.bos.nocode.restapi.handle.QueryApiFormatUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.Nullable;

public class BasedataPropHandle extends AbstractPropertyHandle<BasedataProp> {

    public BasedataPropHandle(BasedataProp prop) {
        super(prop);
    }

    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        return sourceValueList.stream()
                .map(e -> formatValue0((DynamicObject) e)
                ).collect(Collectors.toList());
    }

    @Nullable
    private Object formatValue0(DynamicObject object) {
        // Presence of the property decides, not its value: an object with a name property but a
        // null name gives null, not its number.
        if (object == null) {
            return null;
        }
        if (object.containsProperty("name")) {
            return object.get("name") == null ? null : object.get("name").toString();
        }
        if (object.containsProperty("number")) {
            return object.get("number");
        }
        return object.getPkValue();
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target, boolean useFormatStringValue) {
        super.copyValue(source, target, useFormatStringValue);
        DynamicObject object = source.getDynamicObject(this.propName);
        // A missing reference is replaced by a fresh empty object of the base entity so toMap
        // always has an object to convert.
        if (object == null) {
            object = BusinessDataServiceHelper.newDynamicObject(prop.getBaseEntityId());
        }
        Map<String, Object> propValue = this.toMap(object);
        // An empty map from toMap is stored as null.
        target.put(this.propName, MapUtils.isEmpty(propValue) ? null : propValue);
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        super.checkNull(sourceList, target);
        String currFullPropName = getCurrFullPropName();
        // Only rows whose DataUtil.l value of the field is above zero are kept; distinctByProp
        // gets the field's string value as key.
        List<DynamicObject> srcList = distinctByProp(sourceList,
                it -> DataUtil.l(it.get(currFullPropName)) > 0,
                it -> it.getString(currFullPropName)
        );
        DynamicObject value = QueryApiFormatUtil.queryObjToLoadObj(srcList, EntityMetadataCache.getDataEntityType(prop.getBaseEntityId()), select, currFullPropName);
        if (value != null) {
            // The id comes from the first kept row, because the query rows name it by the full
            // property path rather than "id".
            value.set("id", srcList.get(0).get(getCurrFullPropName()));
        }
        target.set(prop, value);
    }
}
