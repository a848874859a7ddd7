/*
 * Formats a multi-reference bill field, whose stored value is a comma-separated list of bill ids,
 * into display text, and copies the raw value into output maps. Each single-value formatter loads
 * the bills for one value and joins their main display property with commas. The list formatter
 * loads the bills for all values in one call, then maps each value's ids through an id-to-text
 * table. A display value comes from the property's own handle when the factory has one, otherwise
 * from locale text or toString, with "-" for blank values.
 */
package kd.bos.nocode.restapi.handle.prop;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;
import kd.bos.nocode.restapi.handle.PropertyHandle;
import kd.bos.nocode.restapi.handle.PropertyHandleFactory;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class MulRefBillPropHandle extends AbstractPropertyHandle<NoCodeMulRefBillProp> {

    private static final Log logger = LogFactory.getLog(MulRefBillPropHandle.class);
    /**
     * Placeholder written for a referenced bill whose main display value is blank, so that bill
     * still shows in the joined text.
     */
    public static final String NULL_PROP_VALUE_HINT = "-";

    /**
     * Set once in the constructor. It is true when the main display field is in the referenced
     * bill entity's no-view field set, and only the list formatter reads it.
     */
    private boolean hide = false;

    public MulRefBillPropHandle(NoCodeMulRefBillProp prop) {
        super(prop);
        String field = prop.getMainDisplayProperty();
        String fid = prop.getBillEntityId();
        // Both the bill entity id and the display field must be present; otherwise hide stays
        // false.
        if (StringUtils.isNotEmpty(fid) && StringUtils.isNotEmpty(field)) {
            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(fid);
            hide = hides.contains(field);
        }
    }

    @Override
    public Object formatValue(DynamicObject source) {
        String value = source.getString(propName);
        DynamicObject[] dynamicObjects = prop.loadRefBillObjects(value, prop.getMainDisplayProperty());
        // No referenced bills, or none found, gives an empty string rather than null.
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return "";
        }
        List<String> values = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            IDataEntityProperty mainDispProp = dynamicObject.getDataEntityType().getProperties().get(
                    prop.getMainDisplayProperty());
            // Bills whose type lacks the main display property add no entry at all, unlike blank
            // values, which add "-".
            if (Objects.isNull(mainDispProp)) {
                continue;
            }
            Object mainValue = mainDispProp.getValue(dynamicObject);
            PropertyHandle dtPropertyHandle = PropertyHandleFactory.tryGetPropertyHandle(mainDispProp);

            // A handle for the display property takes priority over the raw value, so nested
            // property types are formatted by their own handle.
            if (Objects.nonNull(dtPropertyHandle)) {
                add2Values(values, dynamicObject, dtPropertyHandle);
                continue;
            }
            if (mainValue instanceof ILocaleString) {
                values.add(((ILocaleString) mainValue).getLocaleValue());
                continue;
            } else if (StringUtils.isBlank(mainValue)) {
                values.add(NULL_PROP_VALUE_HINT);
                continue;
            }
            values.add(mainValue.toString());
        }
        return String.join(",", values);
    }

    private void add2Values(List<String> values, DynamicObject dynamicObject, PropertyHandle dtPropertyHandle) {
        String formatValue = dtPropertyHandle.formatStringValue(dynamicObject);
        if (StringUtils.isNotBlank(formatValue)) {
            values.add(formatValue);
        } else {
            values.add(NULL_PROP_VALUE_HINT);
        }
    }

    @Override
    public Object formatValue(Row source) {
        // Rows are read by the full property path rather than by propName.
        String value = source.getString(getCurrFullPropName());
        DynamicObject[] dynamicObjects = prop.loadRefBillObjects(value, prop.getMainDisplayProperty());
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return "";
        }
        List<String> values = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            IDataEntityProperty mainDispProp = dynamicObject.getDataEntityType().getProperties().get(
                    prop.getMainDisplayProperty());
            if (mainDispProp == null) {
                continue;
            }
            Object mainValue = mainDispProp.getValue(dynamicObject);
            PropertyHandle dtPropertyHandle = PropertyHandleFactory.tryGetPropertyHandle(mainDispProp);

            if (dtPropertyHandle != null) {
                add2Values(values, dynamicObject, dtPropertyHandle);
                continue;
            }
            if (mainValue instanceof ILocaleString) {
                values.add(((ILocaleString) mainValue).getLocaleValue());
                continue;
            } else if (mainValue == null || (mainValue instanceof String && StringUtils.isBlank((String) mainValue))) {
                values.add(NULL_PROP_VALUE_HINT);
                continue;
            }
            values.add(mainValue.toString());
        }
        return String.join(",", values);
    }

    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        List<Object> targetValueList = new ArrayList<>(sourceValueList.size());
        DynamicObject[] dynamicObjects = getAllRefBillObjects(sourceValueList);

        // Duplicate ids keep the first text. Example: bills 101 "A" and 102 "B" give {101: "A",
        // 102: "B"}.
        Map<Long, String> id2MainDisplayProp = Arrays.stream(dynamicObjects).collect(Collectors.toMap(e ->
                e.getLong("id"), this::getMainDisplayProp, (key1, key2) -> key1));

        for (Object sourceValue : sourceValueList) {
            // Each source value must be a String or null. Blank ones map to an empty string, so
            // the output stays aligned with the input.
            String valueStr = (String) sourceValue;
            if (StringUtils.isBlank(valueStr)) {
                targetValueList.add("");
                continue;
            }
            List<String> valueStrList = Splitter.on(",").splitToList(valueStr);
            List<String> showValueList = new ArrayList<>(valueStrList.size());
            for (String s : valueStrList) {
                try {
                    // An id not among the loaded bills yields null here, which the blank filter
                    // below removes. Example: "101,103" with only 101 loaded gives "A".
                    String displayValue = id2MainDisplayProp.get(Long.parseLong(s));
                    showValueList.add(displayValue);
                } catch (NumberFormatException ne) {
                    logger.warn(ne);
                    showValueList.add(ResManager.loadKDString("错误数据", "MulRefBillPropHandle_0",
                            "bos-nocode-format"));
                }
            }
            // Blank texts are dropped, including the empty string returned for hidden or missing
            // display properties, so those bills vanish from the text instead of showing "-".
            String targetValue = showValueList.stream().filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
            targetValueList.add(targetValue);
        }
        return targetValueList;
    }

    private String getMainDisplayProp(DynamicObject e) {

        IDataEntityProperty mainDispProp = e.getDataEntityType().getProperties().get(
                prop.getMainDisplayProperty());
        // Returning an empty string here, not the hint, lets the caller's filter remove the entry.
        if (Objects.isNull(mainDispProp) || hide) {
            return "";
        }
        Object mainValue = mainDispProp.getValue(e);
        PropertyHandle dtPropertyHandle = PropertyHandleFactory.tryGetPropertyHandle(mainDispProp);

        if (Objects.nonNull(dtPropertyHandle)) {
            return getNestedValue(e, dtPropertyHandle);
        }
        if (mainValue instanceof ILocaleString) {
            return getStringOrHintValue(((ILocaleString) mainValue).getLocaleValue());
        } else if (mainValue == null || (mainValue instanceof String && StringUtils.isBlank((String) mainValue))) {
            return NULL_PROP_VALUE_HINT;
        }
        return mainValue.toString();
    }

    private DynamicObject[] getAllRefBillObjects(List<Object> sourceValueList) {
        // Blank values are left out of the batch query. If nothing remains, or nothing loads, an
        // empty array is returned and the id map stays empty.
        List<String> queryValueList = sourceValueList.stream()
                .map(String.class::cast).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(queryValueList)) {
            return new DynamicObject[0];
        }
        String value = String.join(",", queryValueList);
        DynamicObject[] dynamicObjects = prop.loadRefBillObjects(value, prop.getMainDisplayProperty());
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return new DynamicObject[0];
        }
        return dynamicObjects;
    }

    private String getNestedValue(DynamicObject dynamicObject, PropertyHandle dtPropertyHandle) {
        String formatValue = dtPropertyHandle.formatStringValue(dynamicObject);
        return getStringOrHintValue(formatValue);
    }

    @NotNull
    private static String getStringOrHintValue(String formatValue) {
        if (StringUtils.isNotBlank(formatValue)) {
            return formatValue;
        } else {
            return NULL_PROP_VALUE_HINT;
        }
    }


    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target, boolean useFormatStringValue) {
        super.copyValue(source, target, useFormatStringValue);
        // The raw stored value is written under two keys, propName.id and propName_id, after the
        // base copy.
        target.put(propName + ".id", source.get(propName));
        target.put(propName + "_id", source.get(propName));
    }
}
