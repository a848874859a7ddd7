/*
 * Chooses and configures the PropertyHandle that formats a given property. getPropertyHandle tests
 * the property's runtime class against a fixed chain of types, and the first match wins. Only
 * date-time and no-code combo properties switch to a Qing-specific handle when isQing is set. One
 * createHandle variant sets id, entity name, parent name and prefix map on the new handle; the
 * other sets parent name and a select set. tryGetPropertyHandle reports whether any handle beyond
 * the generic one applies.
 */
package kd.bos.nocode.restapi.handle;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeComboProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeTextProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.prop.AttachmentPropHandle;
import kd.bos.nocode.restapi.handle.prop.BasedataPropHandle;
import kd.bos.nocode.restapi.handle.prop.ComboPropHandle;
import kd.bos.nocode.restapi.handle.prop.CommonPropHandle;
import kd.bos.nocode.restapi.handle.prop.DateTimePropHandle;
import kd.bos.nocode.restapi.handle.prop.DecimalPropHandle;
import kd.bos.nocode.restapi.handle.prop.EntryPropHandle;
import kd.bos.nocode.restapi.handle.prop.FlexPropHandle;
import kd.bos.nocode.restapi.handle.prop.ItemClassPropHandle;
import kd.bos.nocode.restapi.handle.prop.ItemClassTypePropHandle;
import kd.bos.nocode.restapi.handle.prop.MaterielPropHandle;
import kd.bos.nocode.restapi.handle.prop.MulBasedataPropHandle;
import kd.bos.nocode.restapi.handle.prop.MulRefBillPropHandle;
import kd.bos.nocode.restapi.handle.prop.MuliLangTextPropHandle;
import kd.bos.nocode.restapi.handle.prop.NoCodeComboPropHandle;
import kd.bos.nocode.restapi.handle.prop.RefBillPropHandle;
import kd.bos.nocode.restapi.handle.prop.TextPropHandle;
import kd.bos.nocode.restapi.handle.prop.qing.DateTimePropQingHandle;
import kd.bos.nocode.restapi.handle.prop.qing.NoCodeComboPropQingHandle;

/**
 * @description: 属性处理器工厂类
 */
public class PropertyHandleFactory {
    /**
     * The private constructor allows only the static methods to be used.
     */
    private PropertyHandleFactory() {
    }

    public static PropertyHandle createHandle(Object id, String entityName, String fullParentPropName,
                                              IDataEntityProperty property,
                                              Map<String, Set<String>> prefixMap) {
        // Uses non-Qing mode, so date-time and no-code combo properties get their standard
        // handles.
        return createHandle(id, entityName, fullParentPropName, property, prefixMap, false);
    }

    /**
     * 创建属性处理器
     *
     * @param id                 实体id
     * @param entityName         实体标识
     * @param fullParentPropName 父属性完整标识
     * @param property           当前属性
     */
    public static PropertyHandle createHandle(Object id, String entityName, String fullParentPropName, IDataEntityProperty property, Map<String, Set<String>> prefixMap, boolean isQing) {
        PropertyHandle propertyHandle = getPropertyHandle(fullParentPropName, property, isQing);
        // The cast always succeeds, because every branch of getPropertyHandle assigns an
        // AbstractPropertyHandle.
        AbstractPropertyHandle<?> abstractPropertyHandle = (AbstractPropertyHandle<?>) propertyHandle;
        abstractPropertyHandle.setId(id);
        abstractPropertyHandle.setEntityName(entityName);
        abstractPropertyHandle.setParentFullPropName(fullParentPropName);
        abstractPropertyHandle.setPrefixMap(prefixMap);
        return propertyHandle;
    }

    /**
     * This variant leaves id, entity name and prefix map unset on the handle and sets only the
     * parent name and the select set.
     */
    public static PropertyHandle createHandle(String fullParentPropName, IDataEntityProperty property, Set<String> select) {
        PropertyHandle propertyHandle = getPropertyHandle(fullParentPropName, property);
        AbstractPropertyHandle<?> abstractPropertyHandle = (AbstractPropertyHandle<?>) propertyHandle;
        abstractPropertyHandle.setParentFullPropName(fullParentPropName);
        abstractPropertyHandle.setSelect(select);
        return propertyHandle;
    }

    public static PropertyHandle getPropertyHandle(String fullParentPropName, IDataEntityProperty property) {
        // Non-Qing lookup, used by the select-based createHandle and by tryGetPropertyHandle.
        return getPropertyHandle(fullParentPropName, property, false);
    }

    public static PropertyHandle getPropertyHandle(String fullParentPropName, IDataEntityProperty property, boolean isQing) {
        AbstractPropertyHandle<?> propertyHandle;
        // Order matters wherever one checked type extends another, because the first instanceof
        // that matches decides the handle. A more specific type placed after its supertype would
        // never be reached.
        if (property instanceof MuliLangTextProp) {
            propertyHandle = new MuliLangTextPropHandle((MuliLangTextProp) property);
        } else if (property instanceof EntryProp) {
            propertyHandle = new EntryPropHandle((EntryProp) property);
        } else if (property instanceof FlexProp) {
            propertyHandle = new FlexPropHandle((FlexProp) property);
        } else if (property instanceof ItemClassProp) {
            propertyHandle = new ItemClassPropHandle((ItemClassProp) property);
        } else if (property instanceof MaterielProp) {
            propertyHandle = new MaterielPropHandle((MaterielProp) property);
        } else if (property instanceof BasedataProp) {
            propertyHandle = new BasedataPropHandle((BasedataProp) property);
        } else if (property instanceof NoCodeAttachmentProp) {
            propertyHandle = new AttachmentPropHandle((NoCodeAttachmentProp) property);
        } else if (property instanceof MulBasedataProp) {
            propertyHandle = new MulBasedataPropHandle((MulBasedataProp) property);
        } else if (property instanceof ItemClassTypeProp) {
            propertyHandle = new ItemClassTypePropHandle((ItemClassTypeProp) property);
        } else if (property instanceof NoCodeRefBillProp) {
            propertyHandle = new RefBillPropHandle((NoCodeRefBillProp) property);
        } else if (property instanceof NoCodeMulRefBillProp) {
            propertyHandle = new MulRefBillPropHandle((NoCodeMulRefBillProp) property);
        } else if (property instanceof NoCodeComboProp) {
            propertyHandle = getNoCodeComboPropHandle((NoCodeComboProp) property, isQing);
        } else if (property instanceof DateTimeProp) {
            propertyHandle = getDateTimePropHandle((DateTimeProp) property, isQing);
        } else if (property instanceof NoCodeDecimalProp) {
            propertyHandle = new DecimalPropHandle((NoCodeDecimalProp) property);
        } else if (property instanceof NoCodeTextProp) {
            propertyHandle = new TextPropHandle((NoCodeTextProp) property);
        } else if (property instanceof ComboProp) {
            propertyHandle = new ComboPropHandle((ComboProp) property);
        } else if (property instanceof DynamicProperty) {
            propertyHandle = new CommonPropHandle(property);
        } else {
            // Reached only by properties that are not DynamicProperty instances. The message names
            // the parent property, the property name and its class.
            throw new RestApiException(ResManager.loadKDString("暂不支持属性 %1$s.%2$s类型 %3$s",
                    "PropertyHandleFactory_1",
                    "bos-nocode-format",
                    fullParentPropName,
                    property.getName(),
                    property.getClass().getName()));
        }
        return propertyHandle;
    }

    /**
     * Only isQing decides between the two date-time handles; the property is passed through
     * unchanged.
     */
    public static AbstractPropertyHandle<?> getDateTimePropHandle(DateTimeProp property, boolean isQing) {
        AbstractPropertyHandle<?> propertyHandle;
        if (isQing) {
            propertyHandle = new DateTimePropQingHandle(property);
        } else {
            propertyHandle = new DateTimePropHandle(property);
        }
        return propertyHandle;
    }

    /**
     * Same isQing switch as for date-time, applied to no-code combo properties.
     */
    private static AbstractPropertyHandle<?> getNoCodeComboPropHandle(NoCodeComboProp property, boolean isQing) {
        AbstractPropertyHandle<?> propertyHandle;
        if (isQing) {
            propertyHandle = new NoCodeComboPropQingHandle(property);
        } else {
            propertyHandle = new NoCodeComboPropHandle(property);
        }
        return propertyHandle;
    }

    /**
     * Anything that is not a DynamicProperty gives null here instead of reaching the exception in
     * getPropertyHandle.
     */
    public static PropertyHandle tryGetPropertyHandle(IDataEntityProperty property) {
        if (!(property instanceof DynamicProperty)) {
            return null;
        }

        // The property's own name is passed as the parent name, and the handle is built only to
        // test its type, not configured.
        PropertyHandle propertyHandle = getPropertyHandle(property.getName(), property);
        // A null result means only the generic handle would apply. For example, a plain
        // DynamicProperty matching none of the specific types yields CommonPropHandle and so
        // returns null.
        if (propertyHandle instanceof CommonPropHandle) {
            return null;
        }

        return propertyHandle;
    }

}
