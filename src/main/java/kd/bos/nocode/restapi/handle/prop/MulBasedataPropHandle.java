/*
 * Maps a multi-select base-data field, stored as a collection of rows that each hold a base-data
 * object under fbasedataid. Output to a map gives a list with one entry per usable row: either the
 * configured display property or the row's converted fbasedataid. Loading from query rows appends
 * one row per distinct row-and-base-data pair to the target's collection and fills its fbasedataid
 * from the selected columns.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;
import kd.bos.nocode.restapi.handle.QueryApiFormatUtil;
import kd.bos.util.StringUtils;

// 多选基础资料字段
public class MulBasedataPropHandle extends AbstractPropertyHandle<MulBasedataProp> {

    public MulBasedataPropHandle(MulBasedataProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target, boolean formatStringValue) {
        super.copyValue(source, target, formatStringValue);
        List<Object> list = null;
        DynamicObjectCollection sources = source.getDynamicObjectCollection(propName);
        // A null collection yields null in the output, whereas an empty collection yields an empty
        // list.
        if (sources != null) {
            list = new ArrayList<>();
            for (DynamicObject src : sources) {
                // 配置了显示属性时，取基础资料上该属性的值
                String displayProp = prop.getDisplayProp();
                if (StringUtils.isNotEmpty(displayProp)) {
                    // Rows with no referenced base-data object add nothing, so the list can be
                    // shorter than the collection.
                    DynamicObject fbasedataid = src.getDynamicObject("fbasedataid");
                    if (fbasedataid != null) {
                        Object o = fbasedataid.get(displayProp);
                        list.add(o);
                    }
                } else {//否则取行上的fbasedataid
                    Map<String, Object> map = toMap(src);
                    // A row that converts to an empty map is skipped; otherwise the converted
                    // map's fbasedataid entry is taken.
                    if (CollectionUtil.isEmpty(map)) continue;
                    list.add(map.get("fbasedataid"));
                }
            }
        }

        target.put(propName, list);
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        super.checkNull(sourceList, target);

        String currFullPropName = getCurrFullPropName();
        // A row counts only when both its row id and its fbasedataid id are positive, and
        // duplicates are judged on the two ids joined as strings.
        List<DynamicObject> srcList = distinctByProp(sourceList,
                it -> DataUtil.l(it.get(currFullPropName)) > 0 && DataUtil.l(it.getString(currFullPropName + "." + "fbasedataid")) > 0,
                it -> it.getString(currFullPropName) + it.getString(currFullPropName + "." + "fbasedataid"));
        if (CollectionUtil.isEmpty(srcList)) {
            return;
        }
        DynamicObjectCollection value = target.getDynamicObjectCollection(prop);//设置每一行

        for (DynamicObject src : srcList) {
            DynamicObject addNew = value.addNew();
            // The row id is copied only if its column was selected, and attachment fields name
            // that key fpkid instead of pkid.
            if (select.contains(currFullPropName)) {
                if (prop instanceof AttachmentProp) {
                    addNew.set("fpkid", src.get(currFullPropName));
                } else {
                    addNew.set("pkid", src.get(currFullPropName));
                }
            }
            //设置行上的fbasedataid基础资料
            DynamicProperty fbasedataidProp = addNew.getDynamicObjectType().getProperty("fbasedataid");
            // Row types without an fbasedataid property get just the row id.
            if (fbasedataidProp == null) continue;
            String entityId = ((BasedataProp) fbasedataidProp).getBaseEntityId();

            // Each row's base data is built from that single query row, read under the path
            // currFullPropName.fbasedataid.
            DynamicObject obj = QueryApiFormatUtil.queryObjToLoadObj(Collections.singletonList(src), EntityMetadataCache.getDataEntityType(entityId), select,
                    currFullPropName + "." + "fbasedataid");
            addNew.set(fbasedataidProp, obj);
        }
        target.set(prop, value);
    }
}
