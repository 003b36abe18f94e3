/*
 * Exercises the conversion plug-ins: each test saves a source bill, registers a rule carrying the
 * plug-in under test, pushes the source and checks the produced bill against hand-computed
 * amounts. setUp goes through baseData, so every test starts with one org initialised for AP and
 * AR in CNY and a USD currency. It also adds box and piece units, where one box of the saved
 * material is 12 pieces. Each test saves its own rate, so a test that never calls rate has no rate
 * in the table.
 */
package kd.fi.arapcommon.convert;

import static kd.fi.arapcommon.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

/** The conversion plug-ins, run by the stand-in conversion on source bills in the store. */
public class ConvertPluginTest {

    private DynamicObject box;
    private DynamicObject pcs;
    private DynamicObject material;

    /**
     * Box allows 2 decimals and piece none; the conversion row is numerator 12 over denominator 1,
     * so 2 boxes become 24 pieces.
     */
    @Before
    public void setUp() {
        baseData();
        box = save("bd_measureunits", "precision", 2);
        pcs = save("bd_measureunits", "precision", 0);
        material = save("bd_material", "baseunit", pcs);
        save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
    }

    /**
     * Pushes one source bill and returns the first target; tests pass either a fresh option or
     * null.
     */
    private static DynamicObject push(String ruleId, DynamicObject src, OperateOption option) {
        return ConvertServiceHelper.push(ruleId, new DynamicObject[] {src}, option)[0];
    }

    @Test
    public void finApLocalAmountsUnitsSplitPlanAndBookDate() {
        // Direct quotation "0" at 7 means local amounts are foreign times 7, so 100.00 becomes
        // 700.00 and the header total 169.50 becomes 1186.50.
        rate("0", "7");
        // A split scheme for ap_finapbill in the org that splits plans by material; the pushed
        // bill must point at it as splitscheme.
        DynamicObject scheme = obj("arap_plansplitscheme", "billentity", "ap_finapbill", "org", org);
        row(scheme, "entryentity", "detailfield", "material", "planfield", "p_material");
        save(scheme);
        DynamicObject src = obj("ap_busbill", "org", org, "currency", usd, "bizdate", date("2024-03-01"), "pricetaxtotal", "169.50");
        row(src, "entry", "material", material, "measureunit", box, "quantity", "2.0", "e_amount", "100.00", "e_tax", "13.00", "e_pricetaxtotal", "113.00");
        row(src, "entry", "quantity", "3.0", "e_amount", "50.00", "e_tax", "6.50", "e_pricetaxtotal", "56.50");
        save(src);
        rule("busap", "ap_busbill", "ap_finapbill", "detailentry=entry", FinApLocAmtConvertPlugin.class, "org", "currency", "bizdate",
                "pricetaxtotal", "detailentry.material=entry.material", "detailentry.measureunit=entry.measureunit",
                "detailentry.quantity=entry.quantity", "detailentry.e_amount=entry.e_amount", "detailentry.e_tax=entry.e_tax",
                "detailentry.e_pricetaxtotal=entry.e_pricetaxtotal");
        DynamicObject bill = push("busap", src, OperateOption.create());
        // amountbase 1050.00 is (100 + 50) × 7 and taxlocamt 136.50 is (13 + 6.50) × 7; bookdate
        // follows the source bizdate.
        check(bill, "basecurrency", cny, "exchangerate", "7", "quotation", "0", "amountbase", "1050.00", "taxlocamt", "136.50",
                "pricetaxtotalbase", "1186.50", "unsettleamountbase", "1186.50", "splitscheme", scheme, "bookdate", date("2024-03-01"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
        // Row 1 is measured in boxes, so its convert rate is 12 and 2.0 boxes give 24 base units.
        check(rows.get(0), "e_amountbase", "700.00", "e_taxlocalamt", "91.00", "e_pricetaxtotalbase", "791.00",
                "e_baseunit", pcs, "e_unitconvertrate", "12", "e_baseunitqty", "24");
        // Row 2 has no material or unit, so the rate falls back to 1 and 3.0 stays 3.
        check(rows.get(1), "e_pricetaxtotalbase", "395.50", "e_unitconvertrate", "1", "e_baseunitqty", "3");
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        // There is one plan row per material value: 113.00 for the material row and 56.50 for the
        // row without one, each with its local amount at 7. The first plan also has an unlocked
        // amount equal to its plan amount.
        assertEquals(2, plans.size());
        check(plans.get(0), "p_material", material, "planpricetax", "113.00", "planpricetaxloc", "791.00", "unplanlockamt", "113.00");
        check(plans.get(1), "p_material", null, "planpricetax", "56.50", "planpricetaxloc", "395.50");
    }

    @Test
    public void finApBatchPastBillWithoutOrgPlanAtIndirectRateAndAdjustedAllocation() {
        // Indirect quotation "1" at 0.5 means local amounts are foreign divided by 0.5, so 113.00
        // becomes 226.00 and plan 50.00 becomes 100.00.
        rate("1", "0.5");
        DynamicObject src = obj("ap_busbill", "org", org, "currency", usd, "isincludetax", true);
        row(src, "entry", "e_amount", "100.00", "e_tax", "13.00", "e_pricetaxtotal", "113.00");
        row(src, "planentity", "planpricetax", "50.00");
        row(src, "planentity", "planpricetax", "63.00");
        row(src, "allocationentry", "allocationamt", "50.00");
        row(src, "allocationentry", "allocationamt", "50.00");
        save(src);
        // Besides the detail map, the plan and allocation entries are mapped to themselves, so
        // those rows carry over too.
        rule("busapplan", "ap_busbill", "ap_finapbill", "detailentry=entry", FinApLocAmtConvertPlugin.class, "org", "currency",
                "isincludetax", "detailentry.e_amount=entry.e_amount", "detailentry.e_tax=entry.e_tax",
                "detailentry.e_pricetaxtotal=entry.e_pricetaxtotal", "planentity.planpricetax=planentity.planpricetax",
                "allocationentry.allocationamt=allocationentry.allocationamt").getEntryMaps()
                .putAll(Map.of("planentity", "planentity", "allocationentry", "allocationentry"));
        // a bill without an org first in the batch: the bill after it still gets its local amounts
        DynamicObject bill = ConvertServiceHelper.push("busapplan", new DynamicObject[] {save("ap_busbill"), src}, null)[1];
        // Checked on element 1 of the result, which is the source that does have an org.
        check(bill, "pricetaxtotalbase", "226.00");
        check(bill.getDynamicObjectCollection("planentity").get(0), "planpricetaxloc", "100.00");
        // an adjustment without a split scheme spreads the price-tax total of a tax-inclusive bill
        OperateOption option = OperateOption.create();
        option.setVariableValue("adjusttype", "1");
        // With adjusttype 1, each allocation row held 50.00 of 100.00, so each gets half of the
        // 113.00 price-tax total, 56.50.
        bill = push("busapplan", src, option);
        check(bill.getDynamicObjectCollection("allocationentry").get(0), "allocationamt", "56.50");
    }

    @Test
    public void finArAdjustTypeBuildsPlanRowsFromTermsAtIndirectRate() {
        rate("1", "0.5");
        // The terms are 30% due at once and 70% after 30 days, which the push turns into two plan
        // rows.
        DynamicObject terms = save("bd_paycondition");
        row(terms, "entry", "ratio", 30, "days", 0);
        row(terms, "entry", "ratio", 70, "days", 30);
        save(terms);
        DynamicObject src = save("ar_busbill", "org", org, "currency", usd, "paycond", terms, "bizdate", date("2024-03-01"));
        row(src, "entry", "e_quantity", "1.0", "e_amount", "100.00", "e_tax", "13.00", "e_recamount", "113.00");
        save(src);
        rule("busar", "ar_busbill", "ar_finarbill", "entry=entry", FinArLocAmtConvertPlugin.class, "org", "currency", "paycond",
                "bizdate", "entry.e_quantity=entry.e_quantity", "entry.e_amount=entry.e_amount", "entry.e_tax=entry.e_tax",
                "entry.e_recamount=entry.e_recamount");
        OperateOption option = OperateOption.create();
        option.setVariableValue("adjusttype", "1");
        DynamicObject bill = push("busar", src, option);
        // localamt is 100.00 / 0.5 = 200.00 and reclocalamt is 113.00 / 0.5 = 226.00; duedate is
        // the bizdate 2024-03-01 plus the last term's 30 days.
        check(bill, "quotation", "1", "exchangerate", "0.5", "localamt", "200.00", "reclocalamt", "226.00", "amount", "100.00",
                "recamount", "113.00", "unsettleamount", "113.00", "duedate", date("2024-03-31"), "bookdate", date("2024-03-01"));
        // No unit is given, so the base quantity equals the quantity 1.0, and the unlocked amount
        // starts at the full 113.00.
        check(bill.getDynamicObjectCollection("entry").get(0), "e_reclocalamt", "226.00", "e_unlockamt", "113.00", "e_baseunitqty", "1");
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        // The plan amounts are 30% and 70% of 113.00 (33.90 and 79.10), and their local amounts
        // are these divided by 0.5. Their due dates are the bizdate plus 0 and plus 30 days.
        check(plans.get(0), "planpricetax", "33.90", "planpricetaxloc", "67.80", "planduedate", date("2024-03-01"));
        check(plans.get(1), "planpricetax", "79.10", "planpricetaxloc", "158.20", "planduedate", date("2024-03-31"));
    }

    @Test
    public void finArBatchPastBillWithoutOrgZeroIndirectRateAndAdjustTotal() {
        // indirect quotation and no rate in the table: the rate stays 0
        DynamicObject src = obj("ar_busbill", "org", org, "currency", usd, "quotation", "1");
        row(src, "entry", "e_amount", "100.00", "e_tax", "13.00", "e_recamount", "113.00");
        row(src, "entry", "e_amount", "50.00", "e_tax", "6.50", "e_recamount", "56.50");
        row(src, "planentity", "planpricetax", "169.50");
        save(src);
        rule("busarplan", "ar_busbill", "ar_finarbill", "entry=entry", FinArLocAmtConvertPlugin.class, "org", "currency",
                "quotation", "entry.e_amount=entry.e_amount", "entry.e_tax=entry.e_tax", "entry.e_recamount=entry.e_recamount",
                "planentity.planpricetax=planentity.planpricetax").getEntryMaps().put("planentity", "planentity");
        DynamicObject bill = ConvertServiceHelper.push("busarplan", new DynamicObject[] {save("ar_busbill"), src}, null)[1];
        // No rate was saved in this test, so with quotation "1" the rate stays 0 and the plan's
        // local amount is 0 as well.
        check(bill, "quotation", "1", "exchangerate", "0");
        check(bill.getDynamicObjectCollection("planentity").get(0), "planpricetaxloc", "0");
        // The source has no bizdate, yet a book date is still filled.
        assertTrue(bill.getDate("bookdate") != null);
        // an adjust total on a bill not pushed from a borrowing receivable: spread by the rows' totals
        OperateOption option = OperateOption.create();
        option.setVariableValue("adjusttype", "1");
        option.setVariableValue("adjusttotalamt", "-30.00");
        option.setVariableValue("adjusttotaltaxamt", "-3.90");
        // The adjust totals -30.00 and -3.90 are spread by each row's share of 169.50. Row 1 holds
        // 113.00, two thirds, and gets -20.00 and -20.00 - 2.60 = -22.60. Row 2 gets the remaining
        // third, -10.00 and -11.30.
        DynamicObjectCollection rows = push("busarplan", src, option).getDynamicObjectCollection("entry");
        check(rows.get(0), "e_amount", "-20.00", "e_recamount", "-22.60");
        check(rows.get(1), "e_amount", "-10.00", "e_recamount", "-11.30");
    }

    @Test
    public void amountCalculationTakesPartnersFromSupplierAndSplitsPlanAmounts() {
        DynamicObject receiver = save("bd_supplier");
        DynamicObject invoicer = save("bd_supplier");
        // The supplier points to a receiving, an invoicing and a delivering partner; the header
        // takes the receiving one, and each detail row takes the invoicing and delivering ones.
        DynamicObject supplier = save("bd_supplier", "receivingsupplierid", receiver, "invoicesupplierid", invoicer, "deliversupplierid", receiver);
        DynamicObject terms = save("bd_paycondition");
        row(terms, "entry", "ratio", 50, "days", 10);
        row(terms, "entry", "ratio", 50, "days", 40);
        save(terms);
        DynamicObject src = obj("ap_busbill", "org", org, "asstact", supplier, "currency", usd, "basecurrency", cny, "exchangerate", "7.0",
                "paycond", terms, "bizdate", date("2024-03-01"), "pricetaxtotal", "113.01", "pricetaxtotalbase", "791.07");
        row(src, "entry", "e_pricetaxtotal", "113.01");
        save(src);
        rule("busapamt", "ap_busbill", "ap_finapbill", "detailentry=entry", FinArApAmtCalculateConvertPlugin.class, "org", "asstact",
                "currency", "basecurrency", "exchangerate", "paycond", "bizdate", "pricetaxtotal", "pricetaxtotalbase");
        DynamicObject bill = push("busapamt", src, null);
        check(bill, "receivingsupplierid", receiver);
        check(bill.getDynamicObjectCollection("detailentry").get(0), "e_invoicesupplierid", invoicer, "e_deliversupplierid", receiver);
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        // 50% of 113.01 is 56.505, which comes out as 56.51 on the first plan and 56.50 on the
        // second, so the two add back to 113.01. The local amounts 395.57 and 395.50 are these at
        // 7 and add up to 791.07. The first due date is 2024-03-01 plus 10 days.
        check(plans.get(0), "planpricetax", "56.51", "planpricetaxloc", "395.57", "unplanlockamt", "56.51", "planduedate", date("2024-03-11"));
        check(plans.get(1), "planpricetax", "56.50", "planpricetaxloc", "395.50", "unplansettlelocamt", "395.50");
    }

    @Test
    public void liquidationLocalAmountsByItem() {
        rate("1", "0.5");
        DynamicObject expense = save("er_expenseitemedit");
        DynamicObject src = obj("ap_finapbill", "org", org, "currency", usd);
        row(src, "entryentity", "material", material, "unsettleamt", "100.00");
        row(src, "entryentity", "expenseitem", expense, "unsettleamt", "33.33");
        save(src);
        rule("lqd", "ap_finapbill", "ap_liquidation", "entryentity=entryentity", LqdLocAmtConvertPlugin.class, "org", "currency",
                "entryentity.material=entryentity.material", "entryentity.expenseitem=entryentity.expenseitem",
                "entryentity.unsettleamt=entryentity.unsettleamt");
        DynamicObject bill = push("lqd", src, null);
        // At indirect 0.5, 100.00 becomes 200.00 and 33.33 becomes 66.66, totalling 266.66.
        check(bill, "liquidationlocalamt", "266.66");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Each row's item type is the entity of whichever item it carries, material or expense
        // item, and item points to that record.
        check(rows.get(0), "itemtype", "bd_material", "item", material, "e_lqdlocalamt", "200.00");
        check(rows.get(1), "itemtype", "er_expenseitemedit", "item", expense, "e_lqdlocalamt", "66.66");
    }

    @Test
    public void revenueConfirmationQuantitiesAmountsAndParameter() {
        // ar_005 is off for the org, and the source is in CNY, the standard currency, so the rate
        // comes out as 1.
        AppParameterServiceHelper.setParameter("ar", (Long) org.getPkValue(), "ar_005", false);
        DynamicObject src = obj("ar_finarbill", "org", org, "currency", cny, "billno", "AR-1", "bizdate", date("2023-12-01"));
        row(src, "entry", "e_material", material, "e_measureunit", box, "e_quantity", "10.0", "e_unitprice", "20.0",
                "e_taxrate", "13.0", "e_amount", "200.00", "e_localamt", "200.00", "e_confirmrate", "30.0");
        save(src);
        rule("revcfm", "ar_finarbill", "ar_revcfmbill", "entry=entry", RevcfmbillConvertPlugin.class, "org", "currency", "billno",
                "bizdate", "entry.e_material=entry.e_material", "entry.e_measureunit=entry.e_measureunit",
                "entry.e_quantity=entry.e_quantity", "entry.e_unitprice=entry.e_unitprice", "entry.e_taxrate=entry.e_taxrate",
                "entry.e_amount=entry.e_amount", "entry.e_localamt=entry.e_localamt", "entry.e_confirmrate=entry.e_confirmrate");
        DynamicObject bill = push("revcfm", src, null);
        // billno is not carried over. The bizdate 2023-12-01 lies before the AR start date from
        // baseData, and the book date comes out as that start date, 2024-01-01. The confirmed 60
        // is 30% of the 200.00 amount.
        check(bill, "billno", null, "exchangerate", "1", "amount", "200.00", "confirmamt", "60", "confirmlocamt", "60.00",
                "unverifyamt", "60", "bookdate", date("2024-01-01"));
        // The confirmed tax is 13% of 60 = 7.80, giving a price-tax of 67.80. Confirmed quantity
        // is 30% of 10 = 3, and 10 boxes × 12 = 120 base units, so 3 × 12 = 36 confirmed base
        // units.
        check(bill.getDynamicObjectCollection("entry").get(0), "e_confirmamt", "60", "e_confirmtax", "7.80",
                "e_cfmpricetaxbase", "67.80", "e_confirmqty", "3", "e_unitcoefficient", "12", "e_baseunitqty", "120",
                "e_confirmbaseqty", "36", "e_recqty", "3", "e_recbaseqty", "36", "e_unrecamt", "0", "e_recamt", "60");
    }

    @Test
    public void conversionsRefuseWithTheirMessages() {
        // A rule with this id, from ap_finapbill to itself with auto-save on, must be refused.
        rule("520819751337865216", "ap_finapbill", "ap_finapbill", null, FinApLocAmtConvertPlugin.class).setAutoSave(true);
        assertRefused("520819751337865216", save("ap_finapbill", "org", org), "财务应付单冲销的转换规则不允许打开下推并保存");
        rule("lqd2", "ap_finapbill", "ap_liquidation", null, LqdLocAmtConvertPlugin.class, "org");
        // A source bill with no org cannot be pushed to a liquidation bill.
        assertRefused("lqd2", save("ap_finapbill"), "结算组织：该结算组织没有生成清理单的权限");
        rule("noinit", "ar_busbill", "ar_finarbill", null, FinArLocAmtConvertPlugin.class, "org", "currency");
        // Org2 has no ap_init or ar_init row, unlike the org from baseData.
        assertRefused("noinit", save("ar_busbill", "org", save("bos_org", "name", "Org2"), "currency", cny),
                "组织:Org2没有进行初始设置，不能新增单据");
    }

    /**
     * Passes only on a KDBizException whose message starts with the expected text. A push that
     * succeeds fails the test, and any other exception propagates.
     */
    private static void assertRefused(String ruleId, DynamicObject src, String message) {
        try {
            push(ruleId, src, null);
            fail("pushed by " + ruleId);
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }
}
