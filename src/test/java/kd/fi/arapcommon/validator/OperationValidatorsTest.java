/*
 * Checks the accounts-payable operation validators against bills built in the test data store.
 * setUp seeds two organizations and two consecutive monthly periods before each test. Each test
 * then builds bills with obj, row and save, links source and target bills through
 * BotpLinkServiceHelper, sets per-organization app parameters where needed, and runs one validator
 * over several bills for a named operation. run returns the errors keyed by bill id, so each test
 * checks the expected messages and also the map's size, which proves that the bills meant to pass
 * raise nothing.
 */
package kd.fi.arapcommon.validator;

import static kd.fi.arapcommon.TestData.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BotpLinkServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.fi.arapcommon.service.AdjExchService;

/** The operation validators, each run as the platform runs it before the operation. */
public class OperationValidatorsTest {

    private DynamicObject orgA, orgB, p1, p2;

    @Before
    public void setUp() {
        // Called before any record is saved, since @Before runs ahead of every test and the saves
        // below give each test its own orgs and periods.
        reset();
        orgA = save("bos_org", "name", "A");
        orgB = save("bos_org", "name", "B");
        DynamicObject type = save("bd_periodtype");
        // P1 and P2 share one period type and are back to back (January, then February), so P1 is
        // the period before P2 in the adjust-exchange tests.
        p1 = save("bd_period", "name", "P1", "periodtype", type, "begindate", date("2024-01-01"), "enddate", date("2024-01-31"));
        p2 = save("bd_period", "name", "P2", "periodtype", type, "begindate", date("2024-02-01"), "enddate", date("2024-02-29"));
    }

    private static BigDecimal n(int v) {
        return BigDecimal.valueOf(v);
    }

    /**
     * Row 1 fails on its price of -1. Row 2 has quantity -2 but amount 100, so the signs disagree.
     * Both messages come back for the one bill, joined by "|". The good bill's 10 × 2 = 20 with
     * matching totals raises nothing, hence the size of 1.
     */
    @Test
    public void billPriceRefusesNegativePriceAndOppositeSigns() {
        DynamicObject bad = obj("ap_finapbill", "isincludetax", true);
        row(bad, "detailentry", "pricetax", n(-1), "quantity", n(1), "e_amount", n(1));
        row(bad, "detailentry", "pricetax", n(5), "quantity", n(-2), "e_amount", n(100));
        DynamicObject good = obj("ap_finapbill", "isincludetax", true);
        row(good, "detailentry", "pricetax", n(10), "quantity", n(2), "e_amount", n(20), "e_pricetaxtotal", n(20));
        // Both bills are saved inside the call, so they have ids before the validator runs and the
        // map can be read by bad's id.
        Map<Long, String> errors = run(new BillPriceValidator(), "ap_finapbill", "submit", save(bad), save(good));
        assertEquals("“明细”第1行，含税单价要大于等于0！|“单据体”第2行，数量、税额、金额、折扣额、应付金额的方向需一致，请修改。",
                errors.get(bad.getLong("id")));
        assertEquals(1, errors.size());
    }

    @Test
    public void verifiedBillsCannotBeDeleted() {
        DynamicObject head = save("ap_finapbill", "org", orgA);
        DynamicObject entry = save("ap_finapbill", "org", orgA);
        DynamicObject writtenOff = save("ap_finapbill", "org", orgA, "iswrittenoff", true);
        DynamicObject clean = save("ap_finapbill", "org", orgA);
        save("ap_verifyrecord", "org", orgA, "billid", head.getLong("id"));
        save("ap_verifyrecord", "org", orgA, "billid", writtenOff.getLong("id"));
        // The record's head points at billid 1L, so the entry bill can only be matched through
        // this row's e_billid.
        DynamicObject record = obj("ap_verifyrecord", "org", orgA, "billid", 1L);
        row(record, "entry", "e_billid", entry.getLong("id"));
        save(record);
        // head is matched by a head-level verify record and entry by a row-level one. writtenOff
        // has a record but is flagged iswrittenoff, and clean has none. The size of 2 shows that
        // writtenOff and clean both pass.
        Map<Long, String> errors = run(new BillVerifyAndSettleRecordValidator(false), "ap_finapbill", "delete",
                head, entry, writtenOff, clean);
        assertEquals("单据存在核销记录，不能删除！", errors.get(head.getLong("id")));
        assertTrue(errors.containsKey(entry.getLong("id")));
        assertEquals(2, errors.size());
    }

    @Test
    public void provisionalPayableMayNotExceedPurchaseInbound() {
        DynamicObject purIn = obj("im_purinbill", "org", orgA);
        DynamicObject r1 = row(purIn, "billentry", "baseqty", n(10));
        DynamicObject r2 = row(purIn, "billentry", "baseqty", n(10));
        DynamicObject r3 = row(purIn, "billentry", "baseqty", n(10));
        save(purIn);
        // The first provisional payable on r1 takes 6 of its 10. It is saved and linked but not
        // run, so it only counts toward the total.
        busBill(purIn, r1, 6, false);
        DynamicObject revalued = busBill(purIn, r2, 5, false);
        DynamicObject fin = obj("ap_finapbill", "org", orgA);
        DynamicObject finRow = row(fin, "detailentry", "e_baseunitqty", n(8));
        save(fin);
        // Links the first entry row of the r2 provisional payable to the payable row of 8. This
        // gives r2 a downstream payable for the revaluation to be counted against.
        link("ap_busbill", revalued, revalued.getDynamicObjectCollection("entry").get(0).getLong("id"), "ap_finapbill",
                fin, finRow);
        // 6 already on r1 plus 5 gives 11, over r1's base quantity of 10.
        DynamicObject excess = busBill(purIn, r1, 5, false);
        // revaluation: counted against the payables made from r2 (8 + 3), not its provisional ones (5 + 3)
        DynamicObject revaluation = busBill(purIn, r2, 3, true);
        // 4 of r3's 10, the only bill on its row, so it must pass; the size of 2 confirms that.
        DynamicObject within = busBill(purIn, r3, 4, false);
        Map<Long, String> errors = run(new BusApQtyExcessValidator(), "ap_busbill", "audit", excess, revaluation, within);
        assertEquals("“明细”第1行，基本数量超过上游采购入库单的基本数量。", errors.get(excess.getLong("id")));
        assertTrue(errors.containsKey(revaluation.getLong("id")));
        assertEquals(2, errors.size());
        // beside a bill that is the only provisional payable of its row, the revaluation is still checked
        assertTrue(run(new BusApQtyExcessValidator(), "ap_busbill", "audit", within, revaluation)
                .containsKey(revaluation.getLong("id")));
    }

    /**
     * The purchase row holds 10. The first payable takes 6, so a second of 4 reaches exactly 10
     * and passes, which shows that equality is allowed.
     */
    @Test
    public void payableMayNotExceedPurchaseInbound() {
        DynamicObject purIn = obj("im_purinbill", "org", orgA);
        DynamicObject purRow = row(purIn, "billentry", "baseqty", n(10));
        save(purIn);
        purInTarget("ap_finapbill", "detailentry", purIn, purRow, 6, false);
        DynamicObject within = purInTarget("ap_finapbill", "detailentry", purIn, purRow, 4, false);
        assertTrue(run(new FinApQtyExcessValidator(), "ap_finapbill", "audit", within).isEmpty());
        // counted with the payables made before it: 6 + 4 + 5
        DynamicObject excess = purInTarget("ap_finapbill", "detailentry", purIn, purRow, 5, false);
        assertTrue(run(new FinApQtyExcessValidator(), "ap_finapbill", "audit", excess).containsKey(excess.getLong("id")));
    }

    /**
     * Provisional payables keep their rows under "entry", while payables use "detailentry", as
     * passed to purInTarget.
     */
    private DynamicObject busBill(DynamicObject purIn, DynamicObject purRow, int qty, boolean revaluation) {
        return purInTarget("ap_busbill", "entry", purIn, purRow, qty, revaluation);
    }

    /** A bill of entity with one row of qty, linked to the purchase inbound row. */
    private DynamicObject purInTarget(String entity, String entry, DynamicObject purIn, DynamicObject purRow, int qty,
            boolean revaluation) {
        DynamicObject bill = obj(entity, "org", orgA, "sourcebilltype", "im_purinbill", "isrevaluation", revaluation);
        DynamicObject row = row(bill, entry, "e_baseunitqty", n(qty), "e_srcentryid", purRow.getLong("id"));
        // Saved before linking because link reads the bill and row ids.
        save(bill);
        link("im_purinbill", purIn, purRow.getLong("id"), entity, bill, row);
        return bill;
    }

    /**
     * Source and target bills are passed as objects and their ids read here. The source row is
     * already an id, while the target row is read from its object.
     */
    private static void link(String src, DynamicObject srcBill, long srcRow, String tgt, DynamicObject tgtBill,
            DynamicObject tgtRow) {
        BotpLinkServiceHelper.addLink(src, srcBill.getLong("id"), srcRow, tgt, tgtBill.getLong("id"), tgtRow.getLong("id"));
    }

    @Test
    public void unauditRefusedWhileDownstreamPaymentOrChangeBillBlocks() {
        // ap_017 is set for orgA only, so orgB bills run without it.
        AppParameterServiceHelper.setParameter("ap", orgA.getLong("id"), "ap_017", true);
        // autoPushed and noParam differ only in organization, each with a direct pay bill in
        // status "A". Only noParam is expected to fail, so the parameter decides between them.
        DynamicObject autoPushed = payable(orgA, "A");
        DynamicObject noParam = payable(orgB, "A");
        DynamicObject changed = payable(orgA, "G");
        // A change bill in status "B" linked directly to changed makes it fail, even though
        // changed's own pay bill has the same status "G" as indirect's, which passes.
        DynamicObject change = save("ap_payapplychange", "billstatus", "B");
        BotpLinkServiceHelper.addLink("ap_finapbill", changed.getLong("id"), 0, "ap_payapplychange", change.getLong("id"), 0);
        // only direct downstream bills count: a payment made from a payment application made from it does not
        DynamicObject indirect = payable(orgA, "G");
        DynamicObject apply = save("ap_payapply");
        DynamicObject pay = save("cas_paybill", "billstatus", "C");
        BotpLinkServiceHelper.addLink("ap_finapbill", indirect.getLong("id"), 0, "ap_payapply", apply.getLong("id"), 0);
        BotpLinkServiceHelper.addLink("ap_payapply", apply.getLong("id"), 0, "cas_paybill", pay.getLong("id"), 0);
        // The size of 2 shows that autoPushed and indirect pass.
        Map<Long, String> errors = run(new PayBillStatusValidator(), "ap_finapbill", "unaudit", autoPushed, noParam,
                changed, indirect);
        assertEquals("已生成下游单据，不能进行反审核操作！", errors.get(noParam.getLong("id")));
        assertTrue(errors.containsKey(changed.getLong("id")));
        assertEquals(2, errors.size());
    }

    /**
     * Each payable is a CASH bill with exactly one direct pay bill, linked head to head with row
     * ids 0.
     */
    private static DynamicObject payable(DynamicObject org, String payStatus) {
        DynamicObject bill = save("ap_finapbill", "org", org, "purmode", "CASH");
        DynamicObject pay = save("cas_paybill", "billstatus", payStatus);
        BotpLinkServiceHelper.addLink("ap_finapbill", bill.getLong("id"), 0, "cas_paybill", pay.getLong("id"), 0);
        return bill;
    }

    @Test
    public void adjustExchangeChecksParameterAndPreviousPeriod() {
        for (DynamicObject org : new DynamicObject[] {orgA, orgB}) {
            // Both orgs get the same init record, so below they differ only in whether the
            // adjust-exchange parameter is set.
            save("ap_init", "org", org, "startperiod", p1, "curperiod", p1, "currentdate", date("2024-04-01"));
        }
        // Only orgA takes part in adjusting, so b1 fails on the parameter.
        AppParameterServiceHelper.setParameter("ap", orgA.getLong("id"), AdjExchService.PARAM_ADJEXCH, true);
        // a1 passes. a2 fails because the period before P2 is P1, and a1 is not marked isadjexch.
        DynamicObject a1 = save("ap_adjustexch", "org", orgA, "period", p1, "bizsystem", "AP");
        DynamicObject a2 = save("ap_adjustexch", "org", orgA, "period", p2, "bizsystem", "AP");
        DynamicObject b1 = save("ap_adjustexch", "org", orgB, "period", p1, "bizsystem", "AP");
        Map<Long, String> errors = run(new AdjExchOpValidator(), "ap_adjustexch", "adjustexch", a1, a2, b1);
        assertEquals("组织：A，期间：P2，选中组织调汇期间的上一期状态为已调汇时，才允许对当前期间调汇，请检查后重试！",
                errors.get(a2.getLong("id")));
        assertEquals("组织：B，期间：P1，该组织不参与调汇，请修改后重试", errors.get(b1.getLong("id")));
        assertEquals(2, errors.size());
    }

    @Test
    public void adjustExchangeReportsAdjustedRecordAndUnfinishedInit() {
        save("ap_init", "org", orgA, "startperiod", p1);
        for (DynamicObject org : new DynamicObject[] {orgA, orgB}) {
            AppParameterServiceHelper.setParameter("ap", org.getLong("id"), AdjExchService.PARAM_ADJEXCH, true);
        }
        // done has the same org, period and init record as notInit, yet its expected message is
        // only the already-adjusted one, with no init message beside it.
        DynamicObject done = save("ap_adjustexch", "org", orgA, "period", p1, "bizsystem", "AP", "isadjexch", true);
        DynamicObject notInit = save("ap_adjustexch", "org", orgA, "period", p1, "bizsystem", "AP");
        // orgB has no init record at all
        DynamicObject noInit = save("ap_adjustexch", "org", orgB, "period", p1, "bizsystem", "AP");
        Map<Long, String> errors = run(new AdjExchOpValidator(), "ap_adjustexch", "adjustexch", done, notInit, noInit);
        assertEquals("组织：A，期间：P1，只有未调汇的组织才可以进行调汇，请取消调汇后重试！", errors.get(done.getLong("id")));
        assertEquals("组织：A，期间：P1，未结束初始化不允许调汇", errors.get(notInit.getLong("id")));
        assertEquals("组织：B，期间：P1，未结束初始化不允许调汇", errors.get(noInit.getLong("id")));
    }

    @Test
    public void cancelAdjustExchangeChecksClosedPeriodVoucherAndInit() {
        // orgA's current period is P2, so P1 counts as closed for it. orgB is still in P1.
        DynamicObject initA = save("ap_init", "org", orgA, "startperiod", p1, "curperiod", p2);
        save("ap_init", "org", orgB, "startperiod", p1, "curperiod", p1);
        // closed fails on the closed period. open (orgA, P2, the current period) passes, as the
        // size of 2 shows.
        DynamicObject closed = save("ap_adjustexch", "org", orgA, "period", p1, "bizsystem", "AP", "isadjexch", true);
        DynamicObject open = save("ap_adjustexch", "org", orgA, "period", p2, "bizsystem", "AP", "isadjexch", true);
        DynamicObject voucher = save("ap_adjustexch", "org", orgB, "period", p1, "bizsystem", "AP", "isadjexch", true);
        // An adjustment bill marked isvoucher for orgB in P1 is what makes the voucher record
        // fail.
        save("ap_adjexchbill", "org", orgB, "period", p1, "isvoucher", true);
        Map<Long, String> errors = run(new CancelAdjExchValidator(true), "ap_adjustexch", "canceladjexch", closed, open,
                voucher);
        assertEquals("组织：A，期间：P1。调汇期间已结账，不允许反调汇。", errors.get(closed.getLong("id")));
        assertEquals("组织：B，期间：P1。调汇单已生成凭证，不允许反调汇。", errors.get(voucher.getLong("id")));
        assertEquals(2, errors.size());
        // an initial-balance record is checked for its start period too
        errors = run(new CancelAdjExchValidator(false, false), "ap_init", "unclose", initA);
        assertEquals("组织：A，期间：期初。调汇期间已结账，不允许反调汇。", errors.get(initA.getLong("id")));
        try {
            // With only the two failing records selected, the validator throws a KDBizException
            // instead of returning per-bill errors, so reaching fail() means the test fails.
            run(new CancelAdjExchValidator(true), "ap_adjustexch", "canceladjexch", closed, voucher);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("请在保证结算组织调汇期间未结账"));
        }
    }
}
