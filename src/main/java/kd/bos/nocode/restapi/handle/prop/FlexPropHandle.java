/*
 * Converts a flex field between its stored form and REST API output. The map-building copy reads
 * the flex data object and parses its "value" string as JSON keyed by flex field. For each flex
 * property on the prop's flex type, it emits an entry keyed by that property's name, and the
 * result is wrapped in a Pair with the prop class. The list-to-object copy goes the other way: it
 * loads the flex data object by the id in the first usable query row.
 */
package kd.bos.nocode.restapi.handle.prop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.FlexProp;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;
import kd.bos.nocode.servicehelper.BusinessDataApiServiceHelper;

public class FlexPropHandle extends AbstractPropertyHandle<FlexProp> {

    public FlexPropHandle(FlexProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target, boolean useFormatStringValue) {
        super.copyValue(source, target, useFormatStringValue);
        DynamicObject flexData = source.getDynamicObject(propName);
        // A missing flex object still writes the key, with a null value, so the output holds
        // propName either way.
        if (flexData == null) {
            target.put(propName, null);
            return;
        }
        String flexValue = flexData.getString("value");
        // Every backslash is dropped before parsing, so a stored string such as {\"f1\":5} becomes
        // {"f1":5}.
        if (flexValue.contains("\\")) {
            flexValue = flexValue.replace("\\", "");
        }
        JSONObject flexMap = JSON.parseObject(flexValue);
        Map<String, Object> resultMap = new HashMap<>(flexMap.size());
        // The flex object's own primary key goes in under "id", beside the per-property entries.
        resultMap.put("id", flexData.getPkValue());
        List<FlexProperty> flexProperties = FlexEntityMetaUtils.getFlexProperties(prop.getFlexTypeId());
        // Only properties whose flex field appears in the parsed JSON produce an entry. For types
        // 1 and 2 the referenced record is loaded by the JSON value, skipped when not found, and
        // stored as {id, number, name}. For type 3 the raw JSON value itself is stored.
        for (FlexProperty flexProperty : flexProperties) {
            String flexField = flexProperty.getFlexField();
            if (!flexMap.containsKey(flexField)) {//不包含取不到value
                continue;
            }
            Object pkValue = flexMap.get(flexField);
            Map<String, Object> valueMap = new HashMap<>(3);//自定义的value
            if ("2".equals(flexProperty.getValueType())) {//辅助资料取：id,number,name
                DynamicObject loadSingleBosAssistantDataDetail = BusinessDataApiServiceHelper.loadSingleFromCache(pkValue, "bos_assistantdata_detail", "id,name,number");
                if (loadSingleBosAssistantDataDetail == null) continue;//辅助资料可以删除
                valueMap.put("id", loadSingleBosAssistantDataDetail.getPkValue());
                valueMap.put("number", String.valueOf(loadSingleBosAssistantDataDetail.get("number")));
                // The name field is read as an OrmLocaleValue and reduced to the current locale's
                // text.
                valueMap.put("name", ((OrmLocaleValue) loadSingleBosAssistantDataDetail.get("name")).getLocaleValue());
                resultMap.put(flexProperty.getName().toString(), valueMap);
            } else if ("1".equals(flexProperty.getValueType())) {//核算项目取：id,number,name
                // Unlike type 2, the entity to load comes from the flex property's value source.
                DynamicObject dynamicObject = BusinessDataApiServiceHelper.loadSingleFromCache(pkValue, flexProperty.getValueSource(), "id,name,number");
                if (dynamicObject == null) continue;//核算项目可以删除
                valueMap.put("id", dynamicObject.getPkValue());
                valueMap.put("number", String.valueOf(dynamicObject.get("number")));
                valueMap.put("name", ((OrmLocaleValue) dynamicObject.get("name")).getLocaleValue());
                resultMap.put(flexProperty.getName().toString(), valueMap);
            } else if ("3".equals(flexProperty.getValueType())) {//自由项取：number，name。pkValue直接是name
                valueMap.put("number", flexProperty.getNumber());
                valueMap.put("name", flexProperty.getGLName() + ":" + pkValue);
                resultMap.put(flexProperty.getName().toString(), pkValue);//最外层的value就是pk
            }
        }
        target.put(propName, new Pair<>(prop.getClass(), resultMap));
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        super.checkNull(sourceList, target);

        String currFullPropName = getCurrFullPropName();
        // Rows are kept only when the flex id, converted by DataUtil.l, is above zero, and they
        // are deduplicated on its string form. With none left, the target is untouched.
        List<DynamicObject> srcList = distinctByProp(sourceList,
                it -> DataUtil.l(it.get(currFullPropName)) > 0, it -> it.getString(currFullPropName));
        if (CollectionUtil.isEmpty(srcList)) {
            return;
        }
        DynamicObjectType flexDataType = prop.getFlexDataType();
        // Only the first remaining row's id is used, and one flex data object is set on the
        // target.
        Object id = srcList.get(0).get(currFullPropName);
        DynamicObject value = BusinessDataApiServiceHelper.loadSingleFromCache(id, flexDataType);
        target.set(prop, value);
    }
}
