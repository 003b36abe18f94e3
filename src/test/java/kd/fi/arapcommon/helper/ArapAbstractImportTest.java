/*
 * Exercises the row checks of ArapAbstractImport through ApImport. That subclass calls
 * beforeImportData, then runs the org, supplier, business-date and due-date checks on one row map.
 * A row holds the org and supplier as {"number": ...} objects and the dates as strings. The checks
 * read from the plugin's data map and write results into it and into fields such as orgId,
 * currency and baseCurrencyPrecision. setUp makes org O1 with open payable and receivable init, O2
 * with payable init finished, O3 with no init, and supplier S1, so each failure message maps to
 * one row.
 */
package kd.fi.arapcommon.helper;

import static kd.fi.arapcommon.TestData.reset;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class ArapAbstractImportTest {

    /** A payable import plug-in as the payable module writes one: the base class's checks only. */
    static class ApImport extends ArapAbstractImport {
        /**
         * beforeImportData is called first, with an import type of "new". The checks then work on
         * that same row map, as the basecurrency entry added to the row in the first test shows.
         */
        void importRow(Map<String, Object> row) throws Exception {
            Map<String, Object> option = new HashMap<>();
            option.put("importtype", "new");
            beforeImportData(row, option, new ArrayList<>());
            checkOrg();
            checkF7("bd_supplier", "asstact", "往来户", true, null);
            checkDate("bizdate", "单据日期", true, null, null, null);
            checkDateCompare("duedate", "到期日");
        }
    }

    static JSONObject number(String number) {
        JSONObject value = new JSONObject();
        value.put("number", number);
        return value;
    }

    static Map<String, Object> row(String org, String supplier, String bizdate, String duedate) {
        Map<String, Object> row = new HashMap<>();
        row.put("org", number(org));
        row.put("asstact", number(supplier));
        row.put("bizdate", bizdate);
        row.put("duedate", duedate);
        return row;
    }

    /**
     * Returns the message of the first exception thrown. A row that passes fails the test; fail
     * throws, so the return after it is only there to compile.
     */
    static String failure(Map<String, Object> row) {
        try {
            new ApImport().importRow(row);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("row accepted");
        return null;
    }

    @Before
    public void setUp() {
        reset();
        DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject org = save("bos_org", "number", "O1", "name", "Org one");
        save("ap_init", "org", org, "startdate", new Date(), "standardcurrency", cny);
        save("ar_init", "org", org, "startdate", new Date(), "standardcurrency", cny);
        DynamicObject closed = save("bos_org", "number", "O2", "name", "Org two");
        save("ap_init", "org", closed, "startdate", new Date(), "isfinishinit", true, "standardcurrency", cny);
        save("bos_org", "number", "O3", "name", "Org three");
        save("bd_supplier", "number", "S1", "name", "Supplier one");
    }

    @Test
    public void goodRowResolvesOrgInitAndBaseCurrency() throws Exception {
        ApImport plugin = new ApImport();
        Map<String, Object> row = row("O1", "S1", "2026-01-10", "2026-02-10");
        plugin.importRow(row);
        // The precision of 2 comes from CNY's amtprecision, reached through O1's ap_init standard
        // currency. That currency is also written into the row as basecurrency.
        assertEquals(2, plugin.baseCurrencyPrecision);
        assertTrue(plugin.orgId > 0);
        assertEquals("CNY", ((JSONObject) row.get("basecurrency")).getString("number"));
    }

    @Test
    public void badValuesRaiseTheModulesMessages() {
        // Each row fails one check, in order: unknown org number, O3 without init, O2 with init
        // finished, unknown supplier S9, missing business date, and a due date one day before the
        // business date. The last message quotes the business date.
        assertEquals("应付组织编码不存在！", failure(row("NO", "S1", "2026-01-10", null)));
        assertEquals("应付组织尚未进行初始设置，不能导入数据！", failure(row("O3", "S1", "2026-01-10", null)));
        assertEquals("应付组织已经结束初始化，不能导入数据！", failure(row("O2", "S1", "2026-01-10", null)));
        assertEquals("往来户编码不存在！", failure(row("O1", "S9", "2026-01-10", null)));
        assertEquals("单据日期不能为空！", failure(row("O1", "S1", null, null)));
        assertEquals("到期日不能小于单据日期：2026-01-10！", failure(row("O1", "S1", "2026-01-10", "2026-01-09")));
    }

    @Test
    public void defaultsFillOnlyAbsentFields() throws Exception {
        ApImport plugin = new ApImport();
        plugin.data = row("O1", "S1", null, null);
        Date day = new Date();
        // With required set to false and a default day, an absent bizdate is filled with the
        // default. The entry checks on row 0 do the same for e_date, but the e_supplier S1 already
        // present is kept rather than replaced by the default S2.
        plugin.checkDate("bizdate", "单据日期", false, null, null, day);
        assertEquals(day, plugin.data.get("bizdate"));
        JSONObject entry = new JSONObject();
        entry.put("e_supplier", number("S1"));
        plugin.checkEntryDate("e_date", "日期", entry, 0, false, null, null, day);
        plugin.checkEntryF7("bd_supplier", "e_supplier", "供应商", entry, 0, false, "S2");
        assertEquals(day, entry.get("e_date"));
        assertEquals("S1", entry.getJSONObject("e_supplier").getString("number"));
    }

    @Test
    public void laterRowsWithCachedNumbersAreCheckedAsTheFirst() throws Exception {
        save("bd_currency", "number", "USD", "amtprecision", 2);
        ApImport plugin = new ApImport();
        // Runs twice on one plugin, so the second pass goes through any lookups the first may have
        // cached. Both passes must agree: USD resolves into the currency field, and O3, lacking
        // the sales role, is rejected as not found.
        for (int i = 0; i < 2; i++) {
            plugin.data = row("O1", "S1", null, null);
            plugin.data.put("currency", number("USD"));
            plugin.data.put("salesorg", number("O3"));
            plugin.checkOrgNew("");
            plugin.checkF7("bd_currency", "currency", "币别", false, null);
            assertEquals("USD", plugin.currency.getString("number"));
            try {
                plugin.checkOrgF7("fissale", "salesorg", "销售组织", true, null);
                fail("org without the sales role accepted");
            } catch (Exception e) {
                assertEquals("销售组织编码不存在！", e.getMessage());
            }
        }
    }
}
