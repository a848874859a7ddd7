/*
 * Handles entry (sub-table) fields. For map output an entry is reduced to a JSON object holding
 * only its row count, not the rows themselves. copyValue groups flat query rows by entry id and
 * loads each group into the target's entry collection.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;
import kd.bos.nocode.restapi.handle.QueryApiFormatUtil;
import kd.bos.orm.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

/**
 * @explain 单据体PropHandle
 */
public class EntryPropHandle extends AbstractPropertyHandle<EntryProp> {

    public EntryPropHandle(EntryProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target, boolean useFormatStringValue) {
        DynamicObjectCollection sources = source.getDynamicObjectCollection(this.propName);
        target.put(this.propName, formatValue0(sources));
    }

    @NotNull
    private String formatValue0(DynamicObjectCollection sources) {
        Map<String, Object> valueMap = new HashMap<>(2);
        // A null or empty collection counts as 0; three rows give {"total":3}.
        int size = CollectionUtils.isEmpty(sources) ? 0 : sources.size();
        valueMap.put("total", size);
        return SerializationUtils.toJsonString(valueMap);
    }

    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        return sourceValueList.stream()
                .map(e -> formatValue0((DynamicObjectCollection) e)
                ).collect(Collectors.toList());
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        checkNull(sourceList, target);
        String currFullPropName = getCurrFullPropName();
        // The deduplicated rows only supply the distinct entry ids; the rows that are loaded come
        // from the grouping below.
        List<DynamicObject> srcList = distinctByProp(sourceList,
                it -> DataUtil.l(it.get(currFullPropName)) > 0,
                it -> it.getString(currFullPropName)
        );
        if (CollectionUtil.isEmpty(srcList)) {
            return;
        }
        DynamicObjectCollection value = target.getDynamicObjectCollection(prop);
        for (DynamicObject src : srcList) {
            // All source rows with the same entry id are gathered again, so an entry spread over
            // several rows is loaded from all of them at once.
            List<DynamicObject> srcSubList = sourceList.stream()
                    .filter(it -> DataUtil.l(it.get(currFullPropName)) > 0 && it.getString(currFullPropName).equals(src.getString(currFullPropName)))
                    .collect(Collectors.toList());
            // The target collection itself is handed over for each group.
            QueryApiFormatUtil.queryObjToLoadObj(srcSubList, value, select, currFullPropName);
        }
        target.set(prop, value);
    }
}
