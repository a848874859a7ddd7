/*
 * Tests DataSetPropertyHandleUtils on the Host orders read through QueryServiceHelper data sets.
 * It covers formatting the main table by column, formatting entry rows, and formatting single rows
 * with and without an entry path. Expected maps are built with PropertyHandleUtilTest.map from
 * Host constants.
 */
package kd.bos.nocode.restapi.handle;

import static kd.bos.nocode.Host.select;
import static kd.bos.nocode.restapi.handle.PropertyHandleUtilTest.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.nocode.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

class DataSetPropertyHandleUtilsTest {

    /**
     * Queries t_order with the given columns and filters, with an empty sort order.
     */
    private static DataSet query(String fields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet("test", "t_order", fields, filters, "");
    }

    /**
     * Expects phone masked only for ORDER1 and gone null for both orders. The caller's data set
     * must keep its cursor, and a filter on id 0 must give an empty list.
     */
    @Test
    void toMapListRootFormatsTheMainTableByColumn() {
        DataSet rows = query("id, billno, phone, gone", null);
        List<Map<String, Object>> maps = DataSetPropertyHandleUtils.toMapListRoot("t_order", rows, select("billno", "phone", "gone"));
        assertEquals(Arrays.asList(map("id", Host.ORDER1.getPkValue(), "billno", "SO1", "phone", "1*********8", "gone", null),
                map("id", Host.ORDER2.getPkValue(), "billno", "SO2", "phone", "12", "gone", null)), maps);
        assertTrue(rows.hasNext(), "the caller's cursor stays in place");
        assertTrue(DataSetPropertyHandleUtils.toMapListRoot("t_order", query("id", new QFilter("id", "=", 0L).toArray()),
                select("billno")).isEmpty());
    }

    /**
     * The entry quantities come back as text with two decimals, "3.00" and "4.00", following the
     * qty field's scale of 2.
     */
    @Test
    void toMapListRootByColumnFormatsAnEntry() {
        DataSet rows = query("entry.id id, entry.qty qty", Host.byId(Host.ORDER1));
        List<Map<String, Object>> maps = DataSetPropertyHandleUtils.toMapListRootByColumn("t_order", "entry", rows, select("entry.qty"));
        assertEquals(Arrays.asList("3.00", "4.00"), Arrays.asList(maps.get(0).get("qty"), maps.get(1).get("qty")));
    }

    /**
     * Expects the order date as epoch milliseconds of that day without the time, tags "B,A" shown
     * as "Low,High", and contract shown by its billname. gone stays null even when selected.
     */
    @Test
    void toMapFormatsOneRowWithTheQingHandles() {
        Row row = query("id, billno, orderdate, tags, contract, gone", Host.byId(Host.ORDER1)).next();
        Map<String, Object> map = DataSetPropertyHandleUtils.toMap("t_order", row, select("billno", "orderdate", "tags", "contract"));
        assertEquals(map("id", Host.ORDER1.getPkValue(), "billno", "SO1", "orderdate", Host.date("yyyy-MM-dd", "2026-12-01").getTime(),
                "tags", "Low,High", "contract", "Frame"), map);
        assertEquals(null, DataSetPropertyHandleUtils.toMap("t_order", row, select("gone")).get("gone"));
    }

    /**
     * At an entry path the entry.qty value stays the raw BigDecimal 3. billno is merged in only
     * when it is selected, as the second assertion shows.
     */
    @Test
    void toMapAtAnEntryMergesTheMainTableFields() {
        Row row = query("id, billno, entry.id, entry.qty", Host.byId(Host.ORDER1)).next();
        Map<String, Object> map = DataSetPropertyHandleUtils.toMap("t_order", row, "entry", select("billno", "entry.qty"));
        assertEquals(map("id", Host.ORDER1.getPkValue(), "entry.id", row.get("entry.id"), "entry.qty", new BigDecimal("3"), "billno", "SO1"), map);
        assertEquals(map("id", Host.ORDER1.getPkValue(), "entry.id", row.get("entry.id"), "entry.qty", new BigDecimal("3")),
                DataSetPropertyHandleUtils.toMap("t_order", row, "entry", select("entry.qty")));
    }
}
