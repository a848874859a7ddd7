/*
 * Maps an item-class field, whose referenced entity type is chosen by a companion type property.
 * Output to a map turns a loaded object into a nested map. Loading from query rows rebuilds the
 * object using the entity type named in the first row's type column.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;
import kd.bos.nocode.restapi.handle.QueryApiFormatUtil;

import org.apache.commons.collections4.MapUtils;

public class ItemClassPropHandle extends AbstractPropertyHandle<ItemClassProp> {

    public ItemClassPropHandle(ItemClassProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target, boolean useFormatStringValue) {
        super.copyValue(source, target, useFormatStringValue);
        Object src = source.get(propName);
        if (src instanceof DynamicObject) {
            Map<String, Object> propValue = toMap((DynamicObject) src);
            // An object that converts to an empty map is written as null rather than an empty map;
            // non-object values pass through as they are.
            target.put(propName, MapUtils.isEmpty(propValue) ? null : propValue);
        } else {
            target.put(propName, src);
        }
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        super.checkNull(sourceList, target);

        String currFullPropName = getCurrFullPropName();
        List<DynamicObject> srcList = distinctByProp(sourceList,
                it -> DataUtil.l(it.get(currFullPropName)) > 0, it -> it.getString(currFullPropName));

        if (CollectionUtil.isEmpty(srcList)) {
            return;
        }
        String parentFullPropName = getParentFullPropName();
        // The type column path carries the parent prefix when there is one: parent "entry" and
        // type prop "ftype" give "entry.ftype", while no parent gives "ftype".
        String typePropName = ((StringUtil.isEmpty(parentFullPropName) ? "" : parentFullPropName + ".") + prop.getTypePropName());

        // The type column must be among the selected fields, or the request fails with a localized
        // message naming both columns.
        if (!select.contains(typePropName)) {
            throw new RestApiException(ResManager.loadKDString("查询多选基础资料 %s ，需要在返回参数中选择类别 %s",
                    "ItemClassPropHandle_0", "bos-nocode-format", currFullPropName, typePropName));
        }
        String type = srcList.get(0).getString(typePropName);
        // An empty type clears the field instead of loading anything.
        if (StringUtil.isEmpty(type)) {
            target.set(prop, null);
            return;
        }

        // The type string serves as the entity id for the metadata lookup, and the rows are turned
        // into one object under the current property path.
        DynamicObject value = QueryApiFormatUtil.queryObjToLoadObj(srcList, EntityMetadataCache.getDataEntityType(type), select,
                currFullPropName);
        target.set(prop, value);
    }
}
