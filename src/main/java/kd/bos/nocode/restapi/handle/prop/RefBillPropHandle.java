/*
 * Formats a field that references another bill for REST output, showing the referenced record's
 * first configured display property instead of the reference. The constructor decides once, from
 * the referenced entity's view-field permissions, whether the main display field is hidden, and
 * formatValue0 consults that flag. The entity-based paths read the already loaded referenced
 * object, while the Row path loads the record by its primary key. copyValue(list) puts the
 * referenced object into a target entity, and copyValue(map) adds the referenced id under two key
 * forms.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;
import kd.bos.nocode.restapi.handle.PropertyHandle;
import kd.bos.nocode.restapi.handle.PropertyHandleFactory;
import kd.bos.nocode.restapi.handle.QueryApiFormatUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.Nullable;

public class RefBillPropHandle extends AbstractPropertyHandle<NoCodeRefBillProp> {
    private static final Log log = LogFactory.getLog(RefBillPropHandle.class);

    public RefBillPropHandle(NoCodeRefBillProp prop) {
        super(prop);
        // The hide flag stays false unless both the bill entity id and the main display property
        // are non-empty.
        String field = prop.getMainDisplayProperty();
        String fid = prop.getBillEntityId();
        // 判断主显示字段是否无查看权限
        if(StringUtils.isNotEmpty(fid) && StringUtils.isNotEmpty(field)){
            try{
                Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(fid);
                hide = hides.contains(field);
            }catch (KDException ex) {
                // The exception is only logged at debug level and is not rethrown, so construction
                // still succeeds.
                log.debug(ex.getMessage());
                // 获取权限失败时隐藏该字段
                hide = true;
            }
        }
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        super.checkNull(sourceList, target);
        String currFullPropName = getCurrFullPropName();
        // 1.过滤没有值的数据并按引用ID去重
        List<DynamicObject> srcList = distinctByProp(sourceList, it -> DataUtil.l(it.get(currFullPropName)) > 0, it -> it.getString(currFullPropName));
        // 2.根据关联单据的实体，以及单据数据标识查询引用实体
        DynamicObject value = QueryApiFormatUtil.queryObjToLoadObj(
                srcList,
                EntityMetadataCache.getDataEntityType(this.prop.getBillEntityId()),
                select,
                currFullPropName);
        // The id written onto the loaded object comes from the first entry of the filtered,
        // de-duplicated list, so the target receives a single referenced record.
        if (value != null) {
            // 3.引用实体的id设置为查询的引用ID
            value.set("id",srcList.get(0).get(this.getCurrFullPropName()));
        }
        // 4.引用实体设入目标动态对象属性中
        target.set(prop, value);
    }

    @Override
    public Object formatValue(DynamicObject dynamicObject) {
        DynamicObject object = dynamicObject.getDynamicObject(this.propName);
        return formatValue0(object, false);
    }

    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        return sourceValueList.stream().map(v -> formatValue0((DynamicObject) v, false)).collect(Collectors.toList());
    }

    /**
     * Returns null in three cases: no referenced object, no configured display properties, or a
     * first display property that does not exist on the referenced type. The first comma-separated
     * entry is the main property, e.g. "name,number" uses "name".
     */
    @Nullable
    private Object formatValue0(DynamicObject object, boolean useFormatStringValue) {
        Object value = null;
        if (Objects.isNull(object)) {
            return value;
        }
        String propsDisplay = prop.getPropsDisplay();
        if (StringUtils.isBlank(propsDisplay)) {
            return value;
        }

        // 主标识字段取第一个显示字段
        String mainPropertyName = propsDisplay.split(",")[0];

        IDataEntityProperty mainProperty = object.getDataEntityType().getProperties().get(mainPropertyName);
        if (Objects.isNull(mainProperty)) {
            return value;
        }


        // 当引用基础资料时，如果设置无权限，则显示为空值
        if (object.getDataEntityType() instanceof RefEntityType && object.getDataEntityType().getPrimaryKey()!= null) {
            if(hide){
                return "";
            }
            RefEntityType refEntityType = (RefEntityType) object.getDataEntityType();
            Object refpk = refEntityType.getPrimaryKey().getValue(object);
            if(refpk != null){
                DynamicObject refDynObj = BusinessDataServiceHelper.loadSingle(refpk,refEntityType.getName(),mainPropertyName);
                MainEntityType refDt = (MainEntityType)EntityMetadataCache.getDataEntityType(refEntityType.getName());
                IDataEntityProperty refProp =  refDt.findProperty(mainPropertyName);
                PropertyHandle refDtPropertyHandle = PropertyHandleFactory.tryGetPropertyHandle(refProp);
                if(Objects.nonNull(refDtPropertyHandle)){
                    String v = refDtPropertyHandle.formatStringValue(refDynObj);
                    if(StringUtils.isEmpty(v)){
                        return NULL_PROP_VALUE_HINT;
                    }
                }
            }
        }

        // A registered handle's formatted string takes precedence; without a handle, a localized
        // string is reduced to the current locale's text, and any other value is returned
        // unchanged.
        value = mainProperty.getValue(object);
        PropertyHandle dtPropertyHandle = PropertyHandleFactory.tryGetPropertyHandle(mainProperty);
        if (Objects.nonNull(dtPropertyHandle)) {
            value = dtPropertyHandle.formatStringValue(object);
        } else if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        // A null or blank result becomes the "-" placeholder, so an empty display value is never
        // returned from here.
        if (value == null || ((value instanceof String) && StringUtils.isBlank((String) value))) {
            return NULL_PROP_VALUE_HINT;
        }
        return value;
    }

    @Override
    public Object formatValue(Row row) {
        // The column must hold a non-null Long; zero means there is no reference and returns null
        // before any load.
        long refPk = (Long) row.get(this.getCurrFullPropName());
        Object value = null;
        if (refPk == 0) {
            return null;
        }
        DynamicObject refDynObj = null;
        // A load failure is logged at debug level and returns null instead of propagating.
        try {
            refDynObj = BusinessDataServiceHelper.loadSingle(refPk, this.prop.getBillEntityId());
        }catch (Exception e){
            log.debug("获取数据失败，可能已被删除，object={}", refPk, e);
            return value;
        }
        String propsDisplay = this.prop.getPropsDisplay();
        if (StringUtils.isBlank(propsDisplay)) {
            return value;
        }
        // 主标识字段取第一个显示字段
        String mainPropertyName = propsDisplay.split(",")[0];
        // Unlike formatValue0, this path resolves the property from the bill entity's metadata and
        // skips the hide check. It also uses the handle's formatValue and keeps the raw value when
        // that returns null.
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(this.prop.getBillEntityId());
        IDataEntityProperty mainProperty = dataEntityType.getProperties().get(mainPropertyName);
        if (mainProperty != null) {
            value = mainProperty.getValue(refDynObj);
            PropertyHandle dtPropertyHandle = PropertyHandleFactory.tryGetPropertyHandle(mainProperty);
            if (dtPropertyHandle != null) {
                Object formatValue = dtPropertyHandle.formatValue(refDynObj);
                if (formatValue != null) {
                    value = formatValue;
                }
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            }
        }
        if (value == null || ((value instanceof String) && StringUtils.isBlank((String) value))) {
            return NULL_PROP_VALUE_HINT;
        }
        return value;
    }

    @Override
    public String formatStringValue(DynamicObject dynamicObject){
        DynamicObject object = dynamicObject.getDynamicObject(this.propName);
        // A null result from formatValue0 stays null because of the default passed to
        // Objects.toString.
        return Objects.toString(formatValue0(object, true), null);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target, boolean useFormatStringValue) {
        // After the base copy, the referenced primary key is stored under both "<prop>.id" and
        // "<prop>_id", e.g. "customer.id" and "customer_id". Both keys are set to null when there
        // is no reference, so both keys are always present.
        super.copyValue(source, target, useFormatStringValue);
        DynamicObject object = source.getDynamicObject(this.propName);
        if (object != null) {
            target.put(this.propName + ".id", object.getPkValue());
            target.put(this.propName + "_id", object.getPkValue());
        }else{
            target.put(this.propName + ".id", null);
            target.put(this.propName + "_id", null);
        }
    }

    /**
     * Placeholder returned whenever the resolved display value is null or blank.
     */
    private static final String NULL_PROP_VALUE_HINT = "-";

    /**
     * Set only in the constructor; true makes formatValue0 return "" for reference-type values.
     */
    private boolean hide = false;


}
