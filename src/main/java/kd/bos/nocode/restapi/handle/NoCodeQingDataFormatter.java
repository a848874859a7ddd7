/*
 * Turns rows of a query on one entity into ordered field-to-value maps. The constructor does all
 * the loading up front. It finds the requested fields that reference other bills and queries the
 * main entity with the given filter to collect the comma-separated ids those fields hold. It then
 * loads each referenced bill's display property and caches the results. format() then walks the
 * field set for each row. Reference-bill fields are resolved from that cache, and every other
 * field is handed to a handle from PropertyHandleFactory in its Qing mode.
 */
package kd.bos.nocode.restapi.handle;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class NoCodeQingDataFormatter implements NoCodeDataFormatter<Row, Map<String, Object>> {
    private static final Log logger = LogFactory.getLog(NoCodeQingDataFormatter.class);
    private static final String ID = "id";
    private final String entityNumber;
    private final String entryPropName;
    private final Map<String, Set<String>> prefixMap;
    private final QFilter filter;
    private final Set<String> formatFieldSet;
    /**
     * Cache of loaded referenced bills, keyed as "<referenced entity number>:<id>", for example
     * "bill_a:1001". It is filled only during construction, and formatRefBillProp must build its
     * lookup keys the same way.
     */
    private final Map<String, DynamicObject> refObjs = Maps.newHashMap();
    private final DataEntityPropertyCollection properties;

    public NoCodeQingDataFormatter(String entityNumber, Set<String> formatFieldSet, QFilter filter) {
        // The entry property name defaults to "$", which is then passed to
        // DataSetPropertyHandleUtils and to every handle created in format().
        this(entityNumber, "$", formatFieldSet, filter);
    }

    public NoCodeQingDataFormatter(String entityNumber, String entryPropName, Set<String> formatFieldSet, QFilter filter) {
        logger.debug("initialization parameters: entityNumber={}, entryPropName={}, formatFieldSet={}, filter={}", entityNumber, entryPropName, formatFieldSet, filter);
        this.entityNumber = entityNumber;
        this.filter = filter;
        this.entryPropName = entryPropName;
        this.formatFieldSet = formatFieldSet;
        this.prefixMap = DataSetPropertyHandleUtils.getPrefixMap(formatFieldSet);
        this.properties = DataSetPropertyHandleUtils.getDataEntityProperties(entityNumber, entryPropName);
        // Must stay last in the constructor, because initRefObjs reads formatFieldSet, properties,
        // entityNumber and filter, which are all assigned above.
        this.initRefObjs();
    }

    private void initRefObjs() {
        List<INoCodeRefBillProp> refBillPropList = this.getRefBillPropList();
        Map<String, Set<String>> refEntityNumber2DisplayProps = getRefEntityNumber2DisplayProps(refBillPropList);
        Map<String, Set<String>> refEntityNumber2MainTableFields = getRefEntityNumber2MainTableFields(refBillPropList);
        Map<String, String> mainTableField2RefEntityNumber = getMainTableField2RefEntityNumber(refBillPropList);
        logger.debug("mainTableField2RefEntityNumber={}, refEntityNumber2MainTableFields={}, refEntityNumber2DisplayProps={}",
                mainTableField2RefEntityNumber, refEntityNumber2MainTableFields, refEntityNumber2DisplayProps);
        // These key sets come from maps built off the same property list, so each main-table field
        // maps to exactly one referenced entity and each referenced entity has both display props
        // and main fields.
        Set<String> mainTableFields = mainTableField2RefEntityNumber.keySet();
        String selectFields = getSelectFields(mainTableFields);
        Set<String> refBillEntityNumbers = refEntityNumber2MainTableFields.keySet();
        Map<String, Set<Object>> refEntityNumber2PkIds = Maps.newHashMapWithExpectedSize(refEntityNumber2DisplayProps.size());
        // Runs the same filter the caller uses for its rows, so only ids that can appear in
        // formatted rows are collected. try-with-resources closes the DataSet even if parsing
        // throws.
        try (DataSet mainRows = QueryServiceHelper.queryDataSet("NoCodeQingDataFormatter", this.entityNumber, selectFields, new QFilter[]{this.filter}, "")) {
            for (Row mainRow : mainRows) {
                for (String mainTableField : mainTableFields) {
                    String ids = mainRow.getString(mainTableField);
                    if (StringUtils.isBlank(ids)) {
                        continue;
                    }
                    // A field can hold several ids, as in "12,34". Each piece goes through
                    // Long.parseLong, so every piece must be a decimal long, and an empty piece
                    // throws NumberFormatException.
                    List<String> idList = Splitter.on(",").splitToList(ids);
                    String refEntityNumber = mainTableField2RefEntityNumber.get(mainTableField);
                    for (String s : idList) {
                        // The per-entity Set removes ids repeated across rows or fields. For
                        // example, two rows holding "5" and "5,6" give {5, 6}, so each bill loads
                        // once.
                        refEntityNumber2PkIds.computeIfAbsent(refEntityNumber, k -> Sets.newHashSet()).add(Long.parseLong(s));
                    }
                }
            }
        }
        for (String refEntityNumber : refBillEntityNumbers) {
            Set<Object> pkIds = refEntityNumber2PkIds.get(refEntityNumber);
            // A referenced entity is loaded only if its form exists and at least one row held an
            // id for it. Otherwise the message is only logged at debug level and the entity is
            // skipped.
            if (FormMetadataUtils.existByFormNumber(refEntityNumber) && !CollectionUtils.isEmpty(pkIds)) {
                Set<String> refTableFields = refEntityNumber2DisplayProps.get(refEntityNumber);
                QFilter idFilter = new QFilter(ID, "in", pkIds);
                // Only the display properties plus id are loaded, so cached objects can answer
                // nothing else. Two fields pointing at the same bill with different display
                // properties share one load.
                DynamicObject[] loaded = BusinessDataServiceHelper.load(refEntityNumber, getSelectFields(refTableFields), idFilter.toArray());
                for (DynamicObject dynamicObject : loaded) {
                    String cacheKey = refEntityNumber + ":" + dynamicObject.getString(ID);
                    // The key already carries the entity number, so this check only matters if the
                    // load returns the same id twice; the first object is kept.
                    if (!this.refObjs.containsKey(cacheKey)) {
                        this.refObjs.put(cacheKey, dynamicObject);
                    }
                }
                continue;
            }
            logger.debug(ResManager.loadKDString("表单%s不存在或者这个表单没有要查的数据，pkIds=%s", "NoCodeQingDataFormatter_0", "BOS_NOCODE", refEntityNumber, pkIds));
        }
    }

    @NotNull
    private Map<String, String> getMainTableField2RefEntityNumber(List<INoCodeRefBillProp> refBillPropList) {
        // Keyed by property name; Collectors.toMap throws IllegalStateException if two properties
        // in the list share a name.
        return refBillPropList.stream().collect(Collectors.toMap(INoCodeRefBillProp::getName, INoCodeRefBillProp::getBillEntityNumber));
    }

    @NotNull
    private static String getSelectFields(Set<String> fieldSet) {
        // The copy keeps the caller's set unchanged. Because it is a HashSet, column order is
        // unspecified: {"name"} gives "name,id" or "id,name".
        fieldSet = Sets.newHashSet(fieldSet);
        fieldSet.add(ID);
        return String.join(",", fieldSet);
    }

    @NotNull
    private static Map<String, Set<String>> getRefEntityNumber2MainTableFields(List<INoCodeRefBillProp> refBillPropList) {
        return refBillPropList.stream().collect(Collectors.groupingBy(INoCodeRefBillProp::getBillEntityNumber, Collectors.mapping(INoCodeRefBillProp::getName, Collectors.toSet())));
    }

    @NotNull
    private static Map<String, Set<String>> getRefEntityNumber2DisplayProps(List<INoCodeRefBillProp> refBillPropList) {
        // Several fields referencing the same bill merge their display properties into one set for
        // that bill.
        return refBillPropList.stream().collect(Collectors.groupingBy(INoCodeRefBillProp::getBillEntityNumber, Collectors.mapping(INoCodeRefBillProp::getMainDisplayProperty, Collectors.toSet())));
    }

    @NotNull
    private List<INoCodeRefBillProp> getRefBillPropList() {
        // A field name unknown to the property collection maps to null, and needFormat drops it.
        // Reference props whose referenced bill is deleted are also dropped, so nothing is
        // preloaded for them.
        return formatFieldSet.stream().map(properties::get)
                .filter(p -> needFormat(p) && p instanceof INoCodeRefBillProp)
                .map(INoCodeRefBillProp.class::cast)
                .filter(p -> !FormMetadataUtils.isRefBillDeleted(p))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> format(Row source) {
        // A null row gives an empty map, not null.
        if (source == null) {
            return Maps.newHashMap();
        }
        Object id = source.get(ID);
        // The fields come from entryPropName and prefixMap on every call, not from formatFieldSet
        // directly.
        Set<String> fieldSet = DataSetPropertyHandleUtils.getFormatFieldSet(this.entryPropName, this.prefixMap);
        // LinkedHashMap keeps output keys in the iteration order of fieldSet.
        Map<String, Object> formattedDataRow = new LinkedHashMap<>(fieldSet.size());
        for (String field : fieldSet) {
            IDataEntityProperty property = this.properties.get(field);
            if (notNeedFormat(property)) {
                continue;
            }
            if (property instanceof INoCodeRefBillProp) {
                formatRefBillProp(source, id, formattedDataRow, field, (INoCodeRefBillProp) property);
                continue;
            }
            // isQing = true makes the factory choose the Qing handles for date-time and no-code
            // combo properties. false asks copyValue for values without display names.
            PropertyHandle propertyHandle = PropertyHandleFactory.createHandle(id, this.entityNumber, this.entryPropName, property, this.prefixMap, true);
            propertyHandle.copyValue(source, formattedDataRow, false);
        }
        return formattedDataRow;
    }
    /**
     * An empty id string, or a reference to a deleted bill, gives "". When the referenced display
     * field is itself a bill reference, formatting goes to the handle with display names.
     * Otherwise the cached display values are joined, an empty display value as "". Ids missing
     * from the cache are left out, so "1,2" with only 1 loaded gives the value for 1 alone.
     */
    private void formatRefBillProp(Row source, Object id, Map<String, Object> formattedDataRow, String field, INoCodeRefBillProp prop) {
        String idStr = source.getString(field);
        if (StringUtils.isEmpty(idStr) || FormMetadataUtils.isRefBillDeleted(prop)) {
            formattedDataRow.put(field, "");
        } else {
            List<String> idList = Splitter.on(",").splitToList(idStr);
            String refBillNumber = prop.getBillEntityNumber();
            String mainDisplayProperty = prop.getMainDisplayProperty();
            // Looks up the metadata of the display property on the referenced entity, to tell
            // whether the display field itself points at another bill.
            DynamicProperty mainDisplayFieldProp = EntityMetadataCache.getDataEntityType(refBillNumber).getProperty(mainDisplayProperty);
            if (mainDisplayFieldProp instanceof INoCodeRefBillProp) {
                // The handle is created for the reference field itself, not its display field, and
                // is asked for display names.
                PropertyHandle refBillHandle = PropertyHandleFactory.createHandle(id, this.entityNumber, this.entryPropName, prop, this.prefixMap, true);
                refBillHandle.copyValue(source, formattedDataRow, true);
            } else {
                StringJoiner stringJoiner = new StringJoiner(",");
                for (String pkId : idList) {
                    // The key must match the cacheKey format built in initRefObjs, or every lookup
                    // misses and the field becomes "".
                    DynamicObject dynamicObject = refObjs.get(refBillNumber + ":" + pkId);
                    if (dynamicObject != null) {
                        Object displayValue = dynamicObject.get(mainDisplayProperty);
                        stringJoiner.add(Objects.toString(displayValue, ""));
                    }
                }
                formattedDataRow.put(field, stringJoiner.toString());
            }
        }
    }
    private static boolean notNeedFormat(IDataEntityProperty property) {
        return !needFormat(property);
    }

    private static boolean needFormat(IDataEntityProperty property) {
        // A property is formatted only if it exists and DynamicPropertyUtil does not exclude it.
        // This same test filters both the preload list and the fields in format().
        return Objects.nonNull(property) && !DynamicPropertyUtil.notIncludeProperty(property);
    }
}
