/*
 * Copies one entity property's value out of a DynamicObject or a Row into a map, or from the first
 * of a list of DynamicObjects into a target DynamicObject; subclasses change the conversion by
 * overriding formatValue. Context set through the setters (entity name, record id, parent path,
 * prefixMap, select) is shared by the copy, format and toMap steps. The property's full path is
 * the parent path plus propName, and a parent of "$" or empty means the root entity. prefixMap
 * maps a parent path to the child field names selected under it and must be set before toMap,
 * getSelectProp or isCurrPropHasChildProp, which read it without a null check.
 */
package kd.bos.nocode.restapi.handle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Class {@link AbstractPropertyHandle}
 * @Description 参考单据属性处理，抽象属性处理类，实现通用模版方法，子类实现对应的值转换提供处理
 **/
public abstract class AbstractPropertyHandle<T extends IDataEntityProperty> implements PropertyHandle {

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(AbstractPropertyHandle.class);

    /**
     * 实体标识
     */
    protected String entityName;

    /**
     * 单据主键
     */
    protected Object id;

    /**
     * 属性
     */
    protected final T prop;

    /**
     * 属性名称，不带父!
     */
    protected final String propName;

    /**
     * 完整父属性
     */
    protected String parentFullPropName;

    /**
     * 前缀map: key为父属性名称
     */
    protected Map<String, Set<String>> prefixMap;

    /**
     * 要取的字段列表
     */
    protected Set<String> select;

    /**
     * A null prop is rejected at once because the final propName is read from it and every later
     * step depends on both.
     */
    protected AbstractPropertyHandle(T prop) {
        if (prop == null) {
            throw new RestApiException(ResManager.loadKDString("属性 prop 不能为空", "AbstractPropertyHandle_0", "bos-nocode-format"));
        }
        this.prop = prop;
        this.propName = prop.getName();
    }

    public String getParentFullPropName() {
        // "$" marks the main table, so it and an empty parent both yield "", which lets
        // getCurrFullPropName skip the dot; e.g. parent " entry1 " gives "entry1".
        if (!"$".equals(this.parentFullPropName) && !StringUtil.isEmpty(this.parentFullPropName)) {
            return this.parentFullPropName.trim();
        }
        return "";
    }

    public String getCurrFullPropName() {
        String parentFullPropNameLocal = this.getParentFullPropName();
        // Example: parent "entry1" and propName "qty" give "entry1.qty"; with parent "$" the
        // result is just "qty".
        return "".equals(parentFullPropNameLocal) ? this.propName : parentFullPropNameLocal + "." + this.propName;
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target, boolean useFormatStringValue) {
        checkNull(source, target);
        try {
            if (useFormatStringValue) {
                // The DynamicObject variant keys the target by the bare propName, while the Row
                // variant below keys it by the full dotted path, since row columns carry path
                // names.
                target.put(this.propName, formatStringValue(source));
            } else {
                target.put(this.propName, formatValue(source));
            }
        } catch (Exception e) {
            // Any conversion failure is logged at debug level and rethrown as RestApiException
            // whose message names the full property path, keeping the cause.
            String errMsg = getPropertyFormatErrorMsg();
            logger.debug(errMsg, e);
            throw new RestApiException(errMsg, e);
        }
    }

    @Override
    public void copyValue(Row source, Map<String, Object> target, boolean useFormatStringValue) {
        checkNull(source, target);
        try {
            if (useFormatStringValue) {
                target.put(this.getCurrFullPropName(), formatStringValue(source));
            } else {
                target.put(this.getCurrFullPropName(), formatValue(source));
            }
        } catch (Exception e) {
            String errMsg = getPropertyFormatErrorMsg();
            logger.debug(errMsg, e);
            throw new RestApiException(errMsg, e);
        }
    }

    @NotNull
    private String getPropertyFormatErrorMsg() {
        return ResManager.loadKDString("属性 ", "AbstractPropertyHandle_1", "bos-nocode-format") + this.getCurrFullPropName() + ResManager.loadKDString(" : 赋值失败", "AbstractPropertyHandle_2", "bos-nocode-format");
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        checkNull(sourceList, target);
        if (sourceList.isEmpty()) {
            // An empty source list clears the target property to null instead of leaving its
            // previous value.
            target.set(this.prop, null);
        } else {
            try {
                // Only the first source object is read, looked up by the full dotted path rather
                // than the bare name.
                target.set(this.prop, sourceList.get(0).get(this.getCurrFullPropName()));
            } catch (Exception e) {
                String errMsg = getPropertyFormatErrorMsg();
                logger.debug(errMsg, e);
                throw new RestApiException(errMsg, e);
            }
        }
    }

    @Override
    public Object formatValue(DynamicObject src) {
        return src.get(this.propName);
    }

    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        // Masking is decided per property for the current language and the "LIST" scene; when it
        // does not apply, the same list instance is returned unchanged, otherwise a new list of
        // equal size and order holds each value's masked form.
        boolean isDesensitizeField = PrivacyCenterUtils.isDesensitizeField(this.prop, Lang.get().toString(), "LIST");
        if (isDesensitizeField) {
            List<Object> deSensitizeValueList = new ArrayList<>(sourceValueList.size());
            for (Object value : sourceValueList) {
                Object desensitizeValue = PrivacyCenterUtils.getDesensitizeValue(this.prop, Lang.get().toString(), "LIST", null, value);
                deSensitizeValueList.add(desensitizeValue);
            }
            return deSensitizeValueList;
        }
        return sourceValueList;
    }

    @Override
    public String formatStringValue(DynamicObject src) {
        Object formatValue = formatValue(src);
        // A null value becomes "" so string mode never writes null into the target map.
        if (formatValue == null) {
            return "";
        }
        return formatValue.toString();
    }

    @Override
    public Object formatValue(Row src) {
        return src.get(this.getCurrFullPropName());
    }

    @Override
    public String formatStringValue(Row src) {
        Object formatValue = formatValue(src);
        if (Objects.isNull(formatValue)) {
            return "";
        }
        return formatValue.toString();
    }

    protected Map<String, Object> toMap(DynamicObject src) {
        // PropertyHandleUtil builds the raw map for this reference; a null result is returned as
        // an empty map.
        Map<String, Object> map = PropertyHandleUtil.toMap(id, entityName, this.getCurrFullPropName(), src, prefixMap, false);
        if (map == null) {
            return new HashMap<>(0);
        }

        // Where "name" comes from depends on the property kind: a materiel field takes number and
        // name from its masterid object (skipped when masterid is not a DynamicObject), modifier
        // and creator fields read name directly, and any other kind adds name only when present,
        // turning any read failure into a RestApiException that names entityName and propName.
        if (this.prop instanceof MaterielProp) {
            // 物料字段的编码和名称取自 masterid
            Object masterIdObj = src.get("masterid");
            if (masterIdObj instanceof DynamicObject) {
                DynamicObject masterid = (DynamicObject) masterIdObj;
                map.put("number", masterid.get("number"));
                map.put("name", masterid.getLocaleString("name").getLocaleValue());
            }
        } else if (this.prop instanceof ModifierProp) {
            map.put("name", src.getLocaleString("name").getLocaleValue());
        } else if (this.prop instanceof CreaterProp) {
            map.put("name", src.getLocaleString("name").getLocaleValue());
        } else {
            try {
                ILocaleString localeName = src.getLocaleString("name");
                if (Objects.nonNull(localeName)) {
                    map.put("name", localeName.getLocaleValue());
                }
            } catch (Exception e) {
                throw new RestApiException(ResManager.loadKDString("赋值异常：entityName=%1$s,propName=%2$s", "AbstractPropertyHandle_3", "bos-nocode-format", entityName, this.propName));
            }
        }
        Map<String, Object> selectProp = getSelectProp(map);
        return MapUtils.isEmpty(selectProp) ? null : selectProp;
    }

    protected Map<String, Object> getSelectProp(Map<String, Object> map) {
        if (map == null) {
            return new HashMap<>(0);
        }
        // The projection keeps the children selected under the current path plus "id" and "name";
        // keys absent from the source map get null values. The "id" and "name" entries are added
        // to the set held inside prefixMap itself, so they stay there for later calls. Example:
        // prefixMap {"entry1.customer": {"number"}} yields keys number, id and name.
        Set<String> set = prefixMap.get(this.getCurrFullPropName());
        if (set == null) {
            set = new HashSet<>(1);
        }
        set.add("id");
        set.add("name");
        Map<String, Object> selectMap = new HashMap<>(set.size());
        for (String key : set) {
            selectMap.put(key, map.get(key));
        }
        return selectMap;
    }

    protected boolean isCurrPropHasChildProp() {
        // True when at least one selected field has the current full path as its parent path.
        return this.prefixMap.containsKey(this.getCurrFullPropName());
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setParentFullPropName(String parentFullPropName) {
        this.parentFullPropName = parentFullPropName;
    }

    public Map<String, Set<String>> getPrefixMap() {
        return prefixMap;
    }

    public void setPrefixMap(Map<String, Set<String>> prefixMap) {
        this.prefixMap = prefixMap;
    }

    /**
     * Both arguments are checked so the failure message can name the property path instead of
     * surfacing later as a NullPointerException.
     */
    protected <SRC, TAR> void checkNull(SRC source, TAR target) {
        if (source == null) {
            throw new RestApiException(ResManager.loadKDString("属性 %s : 源不能为空", "AbstractPropertyHandle_4", "bos-nocode-format", this.getCurrFullPropName()));
        }
        if (target == null) {
            throw new RestApiException(ResManager.loadKDString("属性 %s : 目标不能为空", "AbstractPropertyHandle_5", "bos-nocode-format", this.getCurrFullPropName()));
        }
    }

    public Set<String> getSelect() {
        return select;
    }

    public void setSelect(Set<String> select) {
        this.select = select;
    }

    /**
     * Null or empty input gives an immutable empty list; otherwise the optional filter is applied,
     * elements are keyed by keyMapper and, for duplicate keys, the first one met is kept. The
     * result is a new mutable list whose order follows the collected map, not the input.
     */
    protected <K> List<DynamicObject> distinctByProp(Collection<DynamicObject> collection, Predicate<? super DynamicObject> filter,
                                                     Function<? super DynamicObject, ? extends K> keyMapper) {
        if (collection == null) {
            return Collections.emptyList();
        }
        if (collection.isEmpty()) {
            return Collections.emptyList();
        }
        Stream<DynamicObject> stream = collection.stream();
        if (filter != null) {
            stream = stream.filter(filter);
        }
        return new ArrayList<>(
                stream.collect(
                        Collectors.toMap(
                                keyMapper, Function.identity(), (oldVal, newVal) -> oldVal)).values());
    }
}
