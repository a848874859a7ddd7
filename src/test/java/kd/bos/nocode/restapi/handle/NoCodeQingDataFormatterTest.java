/*
 * Checks the Qing data formatter from NoCodeDataFormatterFactory, which turns a query Row of
 * t_order into a map of display values keyed by field name. The formatter adds "id" even when it
 * is not selected. Referenced bills show their display field: a single reference shows its value,
 * and a multi-select one shows its values joined by commas, with a blank where a value is missing.
 * Two tests change and save the shared contract CONTRACT1 and put its "Frame" name back in finally
 * blocks, so the other tests see the fixture unchanged.
 */
package kd.bos.nocode.restapi.handle;

import static kd.bos.nocode.Host.select;
import static kd.bos.nocode.restapi.handle.PropertyHandleUtilTest.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

class NoCodeQingDataFormatterTest {

    /**
     * Reads the first row of ORDER1's query. The Row stub refuses columns that were not selected,
     * so each caller must list every column the formatter reads, "id" included.
     */
    private static Row row(String fields) {
        return QueryServiceHelper.queryDataSet("test", "t_order", fields, Host.byId(Host.ORDER1), "").next();
    }

    /**
     * The formatter is built before the contract is renamed and saved, yet the row still shows
     * "Frame", so referenced display values are read when the formatter is created, not on each
     * format call. Dates come out as epoch milliseconds and combo values as item names joined by
     * commas. A reference that resolves to nothing ("gone") gives an empty string, and a null row
     * gives an empty map.
     */
    @Test
    void formatShowsReferencedBillsByTheDisplayFieldLoadedUpFront() {
        NoCodeDataFormatter<Row, Map<String, Object>> formatter = NoCodeDataFormatterFactory.getQingDataFormatter("t_order",
                select("billno", "orderdate", "tags", "contract", "contracts", "gone"), Host.byId(Host.ORDER1)[0]);
        DynamicObject contract = BusinessDataServiceHelper.load("t_contract", "", Host.byId(Host.CONTRACT1))[0];
        contract.set("billname", "Renamed");
        BusinessDataServiceHelper.save(new DynamicObject[]{contract});
        try {
            Map<String, Object> map = formatter.format(row("id, billno, orderdate, tags, contract, contracts, gone"));
            assertEquals(map("id", Host.ORDER1.getPkValue(), "billno", "SO1", "orderdate", Host.date("yyyy-MM-dd", "2026-12-01").getTime(),
                    "tags", "Low,High", "contract", "Frame", "contracts", "Frame,", "gone", ""), map);
        } finally {
            // Runs even when the assertion fails, so the rename never leaks into other tests.
            contract.set("billname", "Frame");
            BusinessDataServiceHelper.save(new DynamicObject[]{contract});
        }
        assertTrue(formatter.format(null).isEmpty());
    }

    @Test
    void aReferencedBillWithoutDisplayValueShowsEmpty() {
        DynamicObject contract = BusinessDataServiceHelper.load("t_contract", "", Host.byId(Host.CONTRACT1))[0];
        contract.set("billname", null);
        BusinessDataServiceHelper.save(new DynamicObject[]{contract});
        try {
            NoCodeDataFormatter<Row, Map<String, Object>> formatter = NoCodeDataFormatterFactory.getQingDataFormatter("t_order",
                    select("contract", "contracts"), Host.byId(Host.ORDER1)[0]);
            // With a null display value, the single reference gives "" and the two-element multi
            // reference gives ",": both parts are blank but the separator stays.
            assertEquals(map("id", Host.ORDER1.getPkValue(), "contract", "", "contracts", ","), formatter.format(row("id, contract, contracts")));
        } finally {
            contract.set("billname", "Frame");
            BusinessDataServiceHelper.save(new DynamicObject[]{contract});
        }
    }

    /**
     * The entry formatter takes the entry name and a null fourth argument. Entry fields keep their
     * prefixed key ("entry.qty"), while the entry's reference is keyed without the prefix
     * ("entrycontract").
     */
    @Test
    void entryFormatterFormatsTheEntryFields() {
        NoCodeDataFormatter<Row, Map<String, Object>> formatter = NoCodeDataFormatterFactory.getQingDataFormatterForEntry("t_order",
                "entry", select("entry.qty", "entry.entrycontract", "entrycontract"), null);
        Map<String, Object> map = formatter.format(row("id, entry.id, entry.qty, entrycontract"));
        assertEquals("Frame", map.get("entrycontract"));
        assertEquals(Host.ORDER1.getDynamicObjectCollection("entry").get(0).get("qty"), map.get("entry.qty"));
    }
}
