/*
 * Tests the premium push and the amount-lock write-backs of payable and receivable bills, called
 * as helpers from outside. baseData from TestData supplies the org and the cny currency. param
 * sets per-org app parameters; settleparam and the bill's settleversion vary between tests, and
 * the expected spreads differ with them. Each test builds a saved source bill whose detail and
 * plan rows start fully unlocked, calls a helper, and checks locked and unlocked amounts row by
 * row.
 */
package kd.fi.arapcommon.service;

import static kd.fi.arapcommon.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.helper.APremiumConvertServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.ArTransferWBFinBillServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.FinApExitPremiumWBServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.PremiumWBFinBillServiceHelper;

/** Premium push and the lock write-backs, called the way the payable and receivable modules call them. */
public class PremiumAndWriteBackTest {

    /**
     * Id of the shared org from baseData, the key for the parameters set through param.
     */
    private long orgId;

    @Before
    public void setUp() {
        baseData();
        orgId = org.getLong("id");
    }

    private void param(String app, String key, Object value) {
        AppParameterServiceHelper.setParameter(app, orgId, key, value);
    }

    /** A saved payable (or receivable) with detail rows [total, unlocked] and plan rows [total, unlocked]. */
    private static DynamicObject bill(String entity, String version, String[] details, String[] plans) {
        boolean ar = entity.startsWith("ar_");
        DynamicObject bill = obj(entity, "org", org, "currency", cny, "settleversion", version);
        for (String d : details) {
            row(bill, ar ? "entry" : "detailentry", ar ? "e_recamount" : "e_pricetaxtotal", d, ar ? "e_unlockamt" : "unlockamt", d);
        }
        for (String p : plans) {
            row(bill, "planentity", "planpricetax", p, "unplanlockamt", p);
        }
        return save(bill);
    }

    /**
     * Checks only the first expected.length rows, in order.
     */
    private static void amounts(DynamicObject bill, String entry, String key, String... expected) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        for (int i = 0; i < expected.length; i++) {
            check(rows.get(i), key, expected[i]);
        }
    }

    @Test
    public void pushAndSaveMakesAuditedPremiumBillOnSourcePlanRows() {
        // With ap_auditpre on, the premium bill ends audited with status C. With islinetype on,
        // its detail row takes the line type that is the default of the bill type's business type.
        param("ap", "ap_auditpre", true);
        param("ap", "settleparam", 2);
        param("ap", "islinetype", true);
        DynamicObject lineType = save("bd_linetype");
        DynamicObject bizType = save("bd_biztype", "defaultlinetype", lineType);
        // The source has detail rows of 113.00 and 56.50, with the whole 70.00 premium on row 0,
        // and plan rows with 60.00 and 109.50 unlocked.
        DynamicObject src = obj("ap_finapbill", "org", org, "currency", cny, "billtypeid", save("bos_billtype", "defaultbiztype", bizType),
                "bizdate", date("2024-03-01"), "duedate", date("2024-04-01"), "premiumamt", "70.00");
        row(src, "detailentry", "e_pricetaxtotal", "113.00", "e_premiumamt", "70.00", "corebillid", 77L, "corebillno", "PO-1");
        row(src, "detailentry", "e_pricetaxtotal", "56.50");
        row(src, "planentity", "unplanlockamt", "60.00");
        row(src, "planentity", "unplanlockamt", "109.50");
        save(src);
        APremiumConvertServiceHelper.pushAndSave(src);
        DynamicObject premium = BusinessDataServiceHelper.loadSingle("ap_finapbill", "", new QFilter[] {new QFilter("ispremium", "=", true)});
        check(premium, "billstatus", "C", "biztype", bizType, "pricetaxtotal", "70.00", "pricetaxtotalbase", "70.00", "sourcebillid", src);
        DynamicObjectCollection rows = premium.getDynamicObjectCollection("detailentry");
        assertEquals(1, rows.size());
        check(rows.get(0), "linetype", lineType, "e_pricetaxtotal", "70.00", "corebillid", "77", "corebillno", "PO-1",
                "e_sourcebillentryid", src.getDynamicObjectCollection("detailentry").get(0));
        DynamicObjectCollection srcPlans = src.getDynamicObjectCollection("planentity");
        DynamicObjectCollection plans = premium.getDynamicObjectCollection("planentity");
        // The 70.00 is taken from the source plan rows in order: all 60.00 of row 0, then the
        // remaining 10.00 from row 1. Each premium plan row links back to its source row.
        check(plans.get(0), "planpricetax", "60.00", "planpricetaxloc", "60.00", "p_sourcebillentryid", srcPlans.get(0));
        check(plans.get(1), "planpricetax", "10.00", "unplansettlelocamt", "10.00", "p_sourcebillentryid", srcPlans.get(1));
        assertEquals(Collections.singleton(premium.getLong("id")), BOTPHelper.findDirtTargetBillIds("ap_finapbill",
                new Long[] {src.getLong("id")}, "ap_finapbill", "").get(src.getLong("id")));
    }

    @Test
    public void failedOperationBecomesThePremiumMessage() {
        try {
            // Running "pay" with no ids fails. addAssertResult turns the failed result into a
            // KDBizException whose message starts with the premium audit prefix, followed by the
            // operation's own error.
            APremiumConvertServiceHelper.addAssertResult(OperationServiceHelper.executeOperate("pay", "ap_finapbill", new Object[0], null), "audit");
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("质保金单据审核失败：操作“pay”属于其他模块"));
        }
    }

    @Test
    public void premiumSaveLocksByDetailShareAndDeleteReleases() {
        // With settleparam 1 and no settleversion, the 50.00 is locked across detail rows by their
        // share of the total: 60/100 × 50 = 30.00 and 40/100 × 50 = 20.00. Plan rows are filled in
        // order: all 30.00 of the first, then 20.00 of the 70.00, leaving 50.00.
        param("ap", "settleparam", 1);
        DynamicObject src = bill("ap_finapbill", null, new String[] {"60.00", "40.00"}, new String[] {"30.00", "70.00"});
        DynamicObject premium = obj("ap_finapbill", "pricetaxtotal", "50.00");
        PremiumWBFinBillServiceHelper.saveWriteBack(src, premium);
        amounts(src, "detailentry", "lockedamt", "30.00", "20.00");
        amounts(src, "detailentry", "unlockamt", "30.00", "20.00");
        amounts(src, "planentity", "unplanlockamt", "0", "50.00");
        // deleteWriteBack returns the detail rows to their totals and clears the plan locks.
        PremiumWBFinBillServiceHelper.deleteWriteBack(src, premium);
        amounts(src, "detailentry", "unlockamt", "60.00", "40.00");
        amounts(src, "planentity", "planlockedamt", "0", "0");
        // an old-version payable locks its rows in order
        DynamicObject old = bill("ap_finapbill", "0", new String[] {"60.00", "40.00"}, new String[] {"30.00", "70.00"});
        // With settleversion "0", the detail rows lock in order instead: the whole 50.00 falls on
        // the first 60.00 row and nothing on the second.
        PremiumWBFinBillServiceHelper.saveWriteBack(old, premium);
        amounts(old, "detailentry", "lockedamt", "50.00", "0");
        amounts(old, "planentity", "planlockedamt", "30.00", "20.00");
    }

    @Test
    public void exitPremiumOccupiesRowsInOrderAndReleases() {
        param("ap", "settleparam", 2);
        DynamicObject src = bill("ap_finapbill", null, new String[] {"60.00", "40.00"}, new String[] {"30.00", "70.00"});
        // With settleparam 2, occupying 70.00 takes the rows in order. On the detail rows it takes
        // 60.00, then 10.00 of the 40.00, leaving 30.00. On the plan rows it takes 30.00, then
        // 40.00 of the 70.00. Releasing the same 70.00 clears it all.
        FinApExitPremiumWBServiceHelper.occupy(src, dec("70.00"));
        amounts(src, "detailentry", "unlockamt", "0", "30.00");
        amounts(src, "planentity", "planlockedamt", "30.00", "40.00");
        FinApExitPremiumWBServiceHelper.release(src, dec("70.00"));
        amounts(src, "detailentry", "lockedamt", "0", "0");
        amounts(src, "planentity", "unplanlockamt", "30.00", "70.00");
    }

    @Test
    public void transferLocksSourceReceivableRowsAndInverseReleases() {
        param("ar", "settleparam", 1);
        DynamicObject src = bill("ar_finarbill", "0", new String[] {"60.00", "40.00"}, new String[] {"30.00", "70.00"});
        DynamicObjectCollection srcRows = src.getDynamicObjectCollection("entry");
        DynamicObject transfer = obj("ar_transferbill", "org", org);
        // Each transfer row names a source row id and an amount. The write-back locks 25.00 and
        // 15.00 on those rows (60→35, 40→25), and the 40.00 in total is taken from the plan rows
        // in order: 30.00, then 10.00 of the 70.00, leaving 60.00.
        row(transfer, "entry", "e_srcentryid", srcRows.get(0).getLong("id"), "e_recamount", "25.00");
        row(transfer, "entry", "e_srcentryid", srcRows.get(1).getLong("id"), "e_recamount", "15.00");
        ArTransferWBFinBillServiceHelper.directWriteBack(new DynamicObject[] {src}, Collections.singletonList(transfer));
        // The bill is reloaded, so the checks see the stored amounts rather than the in-memory
        // src.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(src.getPkValue(), "ar_finarbill");
        amounts(stored, "entry", "e_unlockamt", "35.00", "25.00");
        amounts(stored, "entry", "e_lockedamt", "25.00", "15.00");
        amounts(stored, "planentity", "unplanlockamt", "0", "60.00");
        ArTransferWBFinBillServiceHelper.inverseWriteBack(new DynamicObject[] {stored}, Collections.singletonList(transfer));
        stored = BusinessDataServiceHelper.loadSingle(src.getPkValue(), "ar_finarbill");
        amounts(stored, "entry", "e_unlockamt", "60.00", "40.00");
        amounts(stored, "planentity", "planlockedamt", "0", "0");
    }
}
