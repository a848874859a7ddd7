/*
 * Tests PropertyHandleUtil, which turns loaded t_order bills into maps with one entry per selected
 * field, each formatted by that field's handle. Each entry point gives a different flavour:
 * toMapListRoot gives display values without thousands separators, while toMapListRoot2RefBill and
 * toMapListRootByColumn give strings with separators. formatCustomJsonMap leaves decimals and
 * combos raw, and toMapListRootForQingData uses the Qing handles. ORDER1 has every field filled;
 * ORDER2 shows how empty fields come out. The map helper at the end is also used by
 * NoCodeQingDataFormatterTest.
 */
package kd.bos.nocode.restapi.handle;

import static kd.bos.nocode.Host.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FlexProp;
import kd.bos.nocode.Host;
import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;

import org.junit.jupiter.api.Test;

class PropertyHandleUtilTest {

    /**
     * Formats ORDER1 from the root "$" and insists on exactly one map, since one bill was passed
     * in.
     */
    private static Map<String, Object> order1(String... fields) {
        List<Map<String, Object>> maps = PropertyHandleUtil.toMapListRoot("t_order", "$", Host.load(Host.ORDER1), select(fields));
        assertEquals(1, maps.size());
        return maps.get(0);
    }

    private static Object idOf(DynamicObject record) {
        return record.getPkValue();
    }

    @Test
    void toMapListRootFormatsEachFieldByItsHandle() {
        // The password is masked as six bullets. Amount has two decimals and no grouping
        // ("1234.50"), and rate gets a percent sign. The two-row entry becomes the JSON string
        // {"total":2} instead of its rows.
        Map<String, Object> map = order1("billno", "password", "amount", "rate", "orderdate", "level", "title", "entry");
        assertEquals(idOf(Host.ORDER1), map.get("id"));
        assertEquals("SO1", map.get("billno"));
        assertEquals("••••••", map.get("password"));
        assertEquals("1234.50", map.get("amount"));
        assertEquals("12.50%", map.get("rate"));
        assertEquals("2026-12-01", map.get("orderdate"));
        assertEquals("High", map.get("level"));
        assertEquals("Order one", map.get("title"));
        assertEquals("{\"total\":2}", map.get("entry"));
        // An empty password stays null rather than showing the mask.
        assertNull(PropertyHandleUtil.toMapListRoot("t_order", "$", Host.load(Host.ORDER2), select("password")).get(0).get("password"));
        assertTrue(PropertyHandleUtil.toMapListRoot("t_order", "$", new DynamicObject[0], select("billno")).isEmpty());
    }

    @Test
    void comboItemsAreTheSelectedOnesInPropertyOrder() {
        // Combo items follow the property's item order ("A", "B"), while the stored value reads
        // "B,A", as formatCustomJsonMap shows. An empty combo on ORDER2 gives an empty list, not
        // null.
        List<?> items = (List<?>) order1("tags").get("tags");
        assertEquals(Arrays.asList("A", "B"), items.stream().map(i -> ((ValueMapItemVO) i).getValue()).collect(Collectors.toList()));
        assertEquals("Low", ((ValueMapItemVO) items.get(0)).getName().getLocaleValue());
        assertTrue(((List<?>) PropertyHandleUtil.toMapListRoot("t_order", "$", Host.load(Host.ORDER2), select("tags")).get(0).get("tags")).isEmpty());
    }

    @Test
    void toMapListShowsAnEntryComboByItsItemName() {
        // toMapList formats an entry's rows directly. The prefix map is keyed by entry name and
        // holds unprefixed field names. The first row's kind shows its item name "High", and the
        // second row, with no kind, gives null.
        DynamicObject order = Host.load(Host.ORDER1)[0];
        Map<String, Set<String>> prefixMap = new HashMap<>();
        prefixMap.put("entry", select("qty", "kind"));
        List<Map<String, Object>> rows = PropertyHandleUtil.toMapList(order.getPkValue(), "t_order", "entry",
                order.getDynamicObjectCollection("entry"), prefixMap, false);
        assertEquals(Arrays.asList("High", null), rows.stream().map(r -> r.get("kind")).collect(Collectors.toList()));
    }

    @Test
    void basedataMapsHoldIdNumberAndName() {
        // Basedata becomes a map of id, number and name. Material shows "M0" and "Steel master",
        // unlike the "M1" that QueryApiFormatUtilTest reads from material.number. The mbnum field
        // gives a plain list of numbers.
        Map<String, Object> map = order1("customer", "customer.number", "material", "material.number", "creator", "modifier", "mbnum");
        assertEquals(map("id", idOf(Host.CUSTOMER1), "number", "C1", "name", "Acme"), map.get("customer"));
        assertEquals("M0", ((Map<?, ?>) map.get("material")).get("number"));
        assertEquals("Steel master", ((Map<?, ?>) map.get("material")).get("name"));
        assertEquals("Alice", ((Map<?, ?>) map.get("creator")).get("name"));
        assertEquals("Alice", ((Map<?, ?>) map.get("modifier")).get("name"));
        assertEquals(Arrays.asList("C1", "C2"), map.get("mbnum"));
        // For ORDER2, an empty basedata map holds id and name as null and has no "number" key at
        // all. An empty mbnum gives an empty list.
        Map<String, Object> empty = PropertyHandleUtil.toMapListRoot("t_order", "$", Host.load(Host.ORDER2), select("customer", "creator", "mbnum")).get(0);
        assertEquals(map("id", null, "name", null), empty.get("customer"));
        assertEquals(map("id", null, "name", null), empty.get("creator"));
        assertEquals(Arrays.asList(), empty.get("mbnum"));
    }

    @Test
    void attachmentMapHoldsUrlsStatusAndANameFromAnotherLanguage() {
        List<?> attachments = (List<?>) order1("att").get("att");
        assertEquals(1, attachments.size());
        Map<?, ?> attachment = (Map<?, ?>) attachments.get(0);
        // The stored path is URL-encoded into both links: "/" becomes %2F and "&" becomes %26. The
        // creation time comes out as epoch milliseconds.
        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=a%2Fb%26c.txt", attachment.get("url"));
        assertEquals("http://localhost:8080/ierp/attachment/preview.do?path=a%2Fb%26c.txt", attachment.get("previewurl"));
        assertEquals("success", attachment.get("status"));
        assertEquals("report.pdf", attachment.get("name"));
        assertEquals("Alice", attachment.get("creator"));
        assertEquals(Host.ORDER_DATE.getTime(), attachment.get("createtime"));
    }

    @Test
    void refBillShowsItsDisplayValueAndId() {
        // A reference gives its display value plus its id under two keys, "contract.id" and
        // "contract_id". The multi reference joins display values with "-" for a missing one,
        // giving "Frame,-", and keeps its raw stored value under "contracts_id". Secretref gives
        // "", while gone gives null for the value and the id.
        Map<String, Object> map = order1("contract", "contracts", "secretref", "gone");
        assertEquals("Frame", map.get("contract"));
        assertEquals(idOf(Host.CONTRACT1), map.get("contract.id"));
        assertEquals(idOf(Host.CONTRACT1), map.get("contract_id"));
        assertEquals("Frame,-", map.get("contracts"));
        assertEquals(Host.ORDER1.get("contracts"), map.get("contracts_id"));
        assertEquals("", map.get("secretref"));
        assertNull(map.get("gone"));
        assertNull(map.get("gone.id"));
        DynamicObject entryRow = Host.load(Host.ORDER1)[0].getDynamicObjectCollection("entry").get(0);
        // Formatting a single entry row, the field is selected as "entry.entrycontract" but keyed
        // as "entrycontract", and the row's own id is added.
        Map<String, Object> entry = PropertyHandleUtil.toMap(1L, "t_order", "entry", entryRow, select("entry.entrycontract"), false);
        assertEquals(map("id", entryRow.getPkValue(), "entrycontract", "Frame", "entrycontract.id", idOf(Host.CONTRACT1),
                "entrycontract_id", idOf(Host.CONTRACT1)), entry);
        // Making the referenced bill's "id" its display field shows the id itself, as a string.
        PropertyHandle byNumber = PropertyHandleFactory.createHandle("$", new NoCodeRefBillProp("contract", "t_contract", "id"), select());
        assertEquals(String.valueOf(idOf(Host.CONTRACT1)), byNumber.formatStringValue(Host.load(Host.ORDER1)[0]));
    }

    @Test
    void flexAndItemClassFieldsReachTheirHandles() {
        // Flex comes back as a Pair of FlexProp.class and a map keyed by dimension name. Basedata
        // dimensions hold id/number/name maps, and a text dimension holds its plain value. Color's
        // id is taken from the result, as the fixture has no constant for it. The item field gives
        // id and name without number, and itemtype gives the entity name. An empty flex on ORDER2
        // gives null.
        Map<String, Object> map = order1("flex", "item", "itemtype");
        Pair<?, ?> flex = (Pair<?, ?>) map.get("flex");
        assertEquals(FlexProp.class, flex.getKey());
        assertEquals(map("id", idOf(Host.FLEX), "Customer", map("id", idOf(Host.CUSTOMER1), "number", "C1", "name", "Acme"),
                "Color", map("id", ((Map<?, ?>) ((Map<?, ?>) flex.getValue()).get("Color")).get("id"), "number", "RED", "name", "Red"),
                "Note", "free"), flex.getValue());
        assertEquals(map("id", idOf(Host.CUSTOMER2), "name", "Bolt"), map.get("item"));
        assertEquals("t_customer", map.get("itemtype"));
        assertNull(PropertyHandleUtil.toMapListRoot("t_order", "$", Host.load(Host.ORDER2), select("flex")).get(0).get("flex"));
    }

    @Test
    void aFailingPropertyIsNamedInTheError() {
        // The new, unsaved bill holds a String where amount expects a number. The handle's failure
        // comes back as a RestApiException naming the property.
        DynamicObject order = new DynamicObject(EntityMetadataCache.getDataEntityType("t_order"));
        order.set("amount", "1.234");
        RestApiException e = assertThrows(RestApiException.class,
                () -> PropertyHandleUtil.toMap(1L, "t_order", "$", order, select("amount"), false));
        assertEquals("属性 amount : 赋值失败", e.getMessage());
    }

    @Test
    void toMapListRoot2RefBillGivesDisplayStrings() {
        // This flavour groups thousands ("1,234.50") and shows combo item names ("Low,High"). It
        // leaves phone unmasked, whereas toMapListRootByColumn masks it.
        Map<String, Object> map = PropertyHandleUtil.toMapListRoot2RefBill("t_order", "$", Host.load(Host.ORDER1),
                select("amount", "tags", "contract", "phone")).get(0);
        assertEquals("1,234.50", map.get("amount"));
        assertEquals("Low,High", map.get("tags"));
        assertEquals("Frame", map.get("contract"));
        assertEquals("13812345678", map.get("phone"));
    }

    @Test
    void formatCustomJsonMapLeavesComboAndDecimalRaw() {
        DynamicObject order = Host.load(Host.ORDER1)[0];
        // Amount stays the raw BigDecimal. BigDecimal.equals compares scale, so "1234.5" must
        // match exactly. Tags stays the stored "B,A", while level still shows its item name and
        // password stays masked. The single-bill overload, which takes the primary key, gives an
        // equal map.
        Map<String, Object> map = PropertyHandleUtil.formatCustomJsonMap("t_order", "$", new DynamicObject[]{order},
                select("amount", "tags", "level", "password")).get(0);
        assertEquals(new BigDecimal("1234.5"), map.get("amount"));
        assertEquals("B,A", map.get("tags"));
        assertEquals("High", map.get("level"));
        assertEquals("••••••", map.get("password"));
        assertEquals(map, PropertyHandleUtil.formatCustomJsonMap(order.getPkValue(), "t_order", "$", order,
                select("amount", "tags", "level", "password")));
    }

    @Test
    void toMapListRootForQingDataUsesTheQingHandles() {
        // The Qing date is epoch milliseconds at the start of the day. Tags stays raw ("B,A")
        // here, while the Row-based Qing formatter shows item names.
        Map<String, Object> map = PropertyHandleUtil.toMapListRootForQingData("t_order", "$", Host.load(Host.ORDER1),
                select("orderdate", "tags")).get(0);
        assertEquals(Host.date("yyyy-MM-dd", "2026-12-01").getTime(), map.get("orderdate"));
        assertEquals("B,A", map.get("tags"));
    }

    @Test
    void toMapListRootByColumnFormatsMainTableAndEntry() {
        // An unknown field is left out of the map, with no key, while gone is present with a null
        // value. Phone is masked to first and last digit, so 11 digits become "1" plus nine stars
        // plus "8". The two-character "12" is left as it is. For ORDER2, contracts gives a fixed
        // error text and contract gives null.
        DynamicObject[] orders = {Host.load(Host.ORDER1)[0], Host.load(Host.ORDER2)[0]};
        List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRootByColumn("t_order", "$", orders,
                select("billno", "phone", "amount", "contract", "contracts", "gone", "nosuchfield"));
        assertEquals(map("id", idOf(Host.ORDER1), "billno", "SO1", "phone", "1*********8", "amount", "1,234.50",
                "contract", "Frame", "contracts", "Frame,-", "gone", null), rows.get(0));
        assertEquals(map("id", idOf(Host.ORDER2), "billno", "SO2", "phone", "12", "amount", "98,765.40",
                "contract", null, "contracts", "错误数据", "gone", null), rows.get(1));
        DynamicObject[] entry = orders[0].getDynamicObjectCollection("entry").toArray(new DynamicObject[0]);
        // Sets the value only in memory; nothing is saved. Then 4.005 at two decimals becomes
        // "4.01", so rounding is half-up, and the entry prefix is dropped from the key "qty".
        entry[1].set("qty", new BigDecimal("4.005"));
        List<Map<String, Object>> entryRows = PropertyHandleUtil.toMapListRootByColumn("t_order", "entry", entry, select("entry.qty"));
        assertEquals(Arrays.asList("3.00", "4.01"), entryRows.stream().map(r -> r.get("qty")).collect(Collectors.toList()));
    }

    /**
     * Reads arguments in key/value pairs into a HashMap, which allows null values. An odd count
     * fails on the missing last value.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
