/*
 * Tests QueryApiFormatUtil.queryObjToLoadObj, which rebuilds the flat rows of a t_order query,
 * with dotted column names, into one DynamicObject shaped like a loaded bill. Basedata, referenced
 * bills and flex become nested objects; entries and multi-select fields become collections; an
 * item class field needs its type column. ORDER1 has every field filled, while ORDER2 shows empty
 * references and collections. An empty row list gives null.
 */
package kd.bos.nocode.restapi.handle;

import static kd.bos.nocode.Host.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.Host;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

class QueryApiFormatUtilTest {

    /**
     * Each nested field is listed along with the subcolumns to copy into it. Multi-select basedata
     * and attachments reach their target through "fbasedataid".
     */
    private static final String[] FIELDS = {"id", "billno", "title", "contracts", "customer", "customer.number", "customer.name",
            "material", "material.number", "entry", "entry.qty", "mb", "mb.fbasedataid", "mb.fbasedataid.number", "att",
            "att.fbasedataid", "att.fbasedataid.uid", "contract", "contract.billname", "flex", "itemtype", "item", "item.number"};

    /**
     * Queries one order with the selected columns, then rebuilds the bill from the root "$" using
     * the same set.
     */
    private static DynamicObject load(Set<String> select, DynamicObject order) {
        DynamicObjectCollection rows = QueryServiceHelper.query("t_order", String.join(",", select), Host.byId(order));
        return QueryApiFormatUtil.queryObjToLoadObj(rows, EntityMetadataCache.getDataEntityType("t_order"), select, "$");
    }

    /**
     * The values of a field over the rows, in no order: distinctByProp does not keep the rows' order.
     */
    private static Set<Object> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toSet());
    }

    @Test
    void queryRowsBecomeALoadShapedBill() {
        DynamicObject order = load(select(FIELDS), Host.ORDER1);
        assertEquals(Host.ORDER1.getPkValue(), order.getPkValue());
        assertEquals("SO1", order.get("billno"));
        assertEquals("Order one", order.getLocaleString("title").getLocaleValue());
        assertEquals(Host.ORDER1.get("contracts"), order.get("contracts"));
        DynamicObject customer = order.getDynamicObject("customer");
        assertEquals(Host.CUSTOMER1.getPkValue(), customer.getPkValue());
        assertEquals("C1", customer.get("number"));
        assertEquals("Acme", customer.getLocaleString("name").getLocaleValue());
        assertEquals("M1", order.getDynamicObject("material").get("number"));
        // Only selected columns are copied in: material's masterid belongs to its type but was not
        // selected, so it stays null.
        assertNull(order.getDynamicObject("material").get("masterid"));
        // Compared as sets, whose equals check includes BigDecimal scale, so the quantities must
        // be "3" and "4" exactly.
        assertEquals(new HashSet<>(Arrays.asList(new BigDecimal("3"), new BigDecimal("4"))), column(order.getDynamicObjectCollection("entry"), "qty"));
        DynamicObjectCollection mb = order.getDynamicObjectCollection("mb");
        assertEquals(select("C1", "C2"), mb.stream().map(r -> r.getDynamicObject("fbasedataid").get("number")).collect(Collectors.toSet()));
        // Row keys are named differently per field: multi-select rows carry the source row id as
        // "pkid", while attachment rows carry it as "fpkid".
        assertEquals(column(Host.ORDER1.getDynamicObjectCollection("mb"), "id"), column(mb, "pkid"));
        DynamicObjectCollection att = order.getDynamicObjectCollection("att");
        assertEquals(Host.ORDER1.getDynamicObjectCollection("att").get(0).getPkValue(), att.get(0).get("fpkid"));
        assertEquals("u-1", att.get(0).getDynamicObject("fbasedataid").get("uid"));
        assertEquals(Host.CONTRACT1.getPkValue(), order.getDynamicObject("contract").getPkValue());
        assertEquals("Frame", order.getDynamicObject("contract").get("billname"));
        assertEquals(Host.FLEX.get("value"), order.getDynamicObject("flex").get("value"));
        // Itemtype holds the entity name as a plain string, and item becomes a nested object whose
        // number comes from "item.number".
        assertEquals("t_customer", order.get("itemtype"));
        assertEquals("C2", order.getDynamicObject("item").get("number"));
    }

    @Test
    void emptyReferencesStayEmpty() {
        DynamicObject order = load(select(FIELDS), Host.ORDER2);
        // Empty references stay null instead of becoming empty objects, while entry and
        // multi-select collections are present but empty.
        assertNull(order.get("customer"));
        assertNull(order.get("contract"));
        assertNull(order.get("flex"));
        assertNull(order.get("item"));
        assertEquals(0, order.getDynamicObjectCollection("entry").size());
        assertEquals(0, order.getDynamicObjectCollection("mb").size());
        assertNull(QueryApiFormatUtil.queryObjToLoadObj(Collections.emptyList(), EntityMetadataCache.getDataEntityType("t_order"),
                select("billno"), "$"));
    }

    @Test
    void itemClassWithoutItsTypeColumnIsRefused() {
        // Without itemtype the item field cannot be rebuilt. The message names the field and the
        // type column it needs.
        RestApiException e = assertThrows(RestApiException.class, () -> load(select("id", "item", "item.number"), Host.ORDER1));
        assertEquals("查询多选基础资料 item ，需要在返回参数中选择类别 itemtype", e.getMessage());
    }
}
