/*
 * Checks the execution-control validators and services by saving small bills in the in-memory
 * store, calling each check directly and comparing refused bill ids and messages. setUp only
 * resets the store and saves two orgs, so each test saves the init rows, parameters, payment types
 * and BOTP links its check needs. Most checks return a map from bill id to message, with passing
 * bills absent. The bill-level control services instead return null when all bills pass and throw
 * a KDBizException naming the refused bill.
 */
package kd.fi.arapcommon.excecontrol;

import static kd.fi.arapcommon.TestData.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BotpLinkServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.validator.CasPayDateValidator;
import kd.fi.arapcommon.validator.CasPayPaymentValidator;
import kd.fi.arapcommon.validator.CasRecDateValidator;
import kd.fi.arapcommon.validator.MustInputControlValidator;

/** The execution-control checks, each called the way execution control calls it. */
public class ExecControlTest {

    private DynamicObject org1, org2;

    @Before
    public void setUp() {
        reset();
        org1 = save("bos_org", "name", "O1");
        org2 = save("bos_org", "name", "O2");
    }

    /**
     * Reads the bill's id field; each bill passed here has been saved first.
     */
    private static long id(DynamicObject bill) {
        return bill.getLong("id");
    }

    @Test
    public void mustInputReportsEachMissingValue() {
        // Head fields shared by all three bills: asstacttype names bd_supplier, and asstact is a
        // saved supplier.
        Object[] head = {"exratetable", save("bd_exratetable"), "exchangerate", BigDecimal.ONE, "payproperty",
                save("er_payproperty"), "asstacttype", "bd_supplier", "asstact", save("bd_supplier")};
        DynamicObject rowsMissing = obj("ap_busbill", head);
        // The row has material, base unit and quantity but no measure unit or base quantity, which
        // gives the two row messages in field order.
        row(rowsMissing, "entry", "e_material", save("bd_material"), "e_baseunit", save("bd_measureunits"),
                "e_quantity", BigDecimal.TEN);
        DynamicObject headMissing = set(obj("ap_busbill", head), "asstact", null);
        DynamicObject complete = obj("ap_busbill", head);
        Map<Long, String> errors = run(new MustInputControlValidator(), "ap_busbill", "audit", save(rowsMissing),
                save(headMissing), save(complete));
        // TestData.run joins one bill's messages with "|". The complete bill has no rows and no
        // message, so the map holds two entries.
        assertEquals("“明细”第1行，请填写“计量单位“。|“明细”第1行，请填写“基本数量“。", errors.get(id(rowsMissing)));
        assertEquals("请填写“往来户”。", errors.get(id(headMissing)));
        assertEquals(2, errors.size());
    }

    @Test
    public void paymentInClosedPayablePeriodIsRefused() {
        dateCheck(new CasPayDateValidator(), "cas_paybill", "ap_init", "settleorg", "paydate",
                "付款单结算组织对应的应付期间已经关账，请先在应付系统反关账，再执行操作。");
    }

    @Test
    public void receiptInClosedReceivablePeriodIsRefused() {
        dateCheck(new CasRecDateValidator(), "cas_recbill", "ar_init", "e_settleorg", "payeedate",
                "收款单结算组织对应的应收期间已经关账，请先在应收系统反关账，再执行操作。");
    }

    /** cs104 "2" (org1) takes the actual date, otherwise (org2) the business date counts. */
    private void dateCheck(IOthersExecCtrlService check, String entity, String init, String orgKey, String actualKey,
            String message) {
        // Both orgs have the period's current date 2024-03-31, and only org1 gets cs104 "2".
        save(init, "org", org1, "currentdate", date("2024-03-31"));
        save(init, "org", org2, "currentdate", date("2024-03-31"));
        AppParameterServiceHelper.setParameter("cas", id(org1), "cs104", "2");
        // A bill is refused when the date that counts for its org is before 2024-03-31 (03-01 in
        // both refused cases), and passes when that date falls in April.
        DynamicObject actualEarly = casBill(entity, orgKey, org1, actualKey, "2024-03-01", "2024-04-05");
        DynamicObject actualLate = casBill(entity, orgKey, org1, actualKey, "2024-04-02", "2024-03-01");
        DynamicObject bizEarly = casBill(entity, orgKey, org2, actualKey, "2024-04-10", "2024-03-01");
        DynamicObject bizLate = casBill(entity, orgKey, org2, actualKey, "2024-03-01", "2024-04-01");
        // Only actualEarly and bizEarly are refused; the first is checked by message and the
        // second by presence.
        Map<Long, String> errors = check.validate(new DynamicObject[] {actualEarly, actualLate, bizEarly, bizLate});
        assertEquals(message, errors.get(id(actualEarly)));
        assertTrue(errors.containsKey(id(bizEarly)));
        assertEquals(2, errors.size());
    }

    private static DynamicObject casBill(String entity, String orgKey, DynamicObject org, String actualKey,
            String actual, String bizDate) {
        DynamicObject bill = obj(entity, actualKey, date(actual), "bizdate", date(bizDate));
        // The org is set on an entry row rather than the header, under the key given for the
        // entity.
        row(bill, "entry", orgKey, org);
        return save(bill);
    }

    @Test
    public void paymentFromPayableOrReceivableMustTakePartInSettlement() {
        // The two payment types differ only in ispartpayment.
        DynamicObject notPart = save("cas_paymenttype", "ispartpayment", false);
        DynamicObject part = save("cas_paymenttype", "ispartpayment", true);
        DynamicObject fromAp = payBill("ap_finapbill", notPart);
        DynamicObject fromAr = payBill("ar_finarbill", notPart);
        DynamicObject partPay = payBill("ap_finapbill", part);
        // Both bills with the non-participating type are refused, each with a message naming its
        // upstream bill type, which is reached through the payment-application link; the bill with
        // the participating type passes.
        Map<Long, String> errors = new CasPayPaymentValidator().validate(new DynamicObject[] {fromAp, fromAr, partPay});
        assertEquals("【事中监控】付款单上游为财务应付单，付款单.付款类型需参与结算，请修改。", errors.get(id(fromAp)));
        assertEquals("【事中监控】付款单上游为财务应收单，付款单.付款类型需参与结算，请修改。", errors.get(id(fromAr)));
        assertEquals(2, errors.size());
    }

    /** A payment bill made from a payment application made from a bill of finEntity. */
    private static DynamicObject payBill(String finEntity, DynamicObject paymentType) {
        DynamicObject fin = save(finEntity);
        DynamicObject apply = save("ap_payapply");
        DynamicObject pay = save("cas_paybill", "paymenttype", paymentType, "sourcebilltype", "ap_payapply");
        // Links the chain: finEntity bill, then payment application, then payment bill, row 0 to
        // row 0 each time.
        BotpLinkServiceHelper.addLink(finEntity, id(fin), 0, "ap_payapply", id(apply), 0);
        BotpLinkServiceHelper.addLink("ap_payapply", id(apply), 0, "cas_paybill", id(pay), 0);
        return pay;
    }

    @Test
    public void auditRefusedForUnverifiedBillsExceptLendOutSource() {
        // lendOut carries the ARFIN_BORROW bill type, and normal carries another type id.
        DynamicObject lendOut = save("ar_finarbill", "billtype", obj("bd_billtype", "id", BillTypeConsts.ARFIN_BORROW));
        DynamicObject normal = save("ar_finarbill", "billtype", obj("bd_billtype", "id", 99L));
        DynamicObject exempt = save("ar_revcfmbill", "billno", "X", "verifystatus", "unverify", "sourcebillid", id(lendOut));
        DynamicObject exemptToo = save("ar_revcfmbill", "billno", "W", "verifystatus", "10", "sourcebillid", id(lendOut));
        DynamicObject refused = save("ar_revcfmbill", "billno", "Y", "verifystatus", "10", "sourcebillid", id(normal));
        DynamicObject verified = save("ar_revcfmbill", "billno", "Z", "verifystatus", "verified", "sourcebillid", id(normal));
        VerifyCheckBillCtrlService check = new VerifyCheckBillCtrlService();
        // Bills sourced from lendOut pass whatever their verifystatus, and a verified bill passes
        // too, so execute returns null.
        assertNull(check.execute("ar_revcfmbill", Set.of(id(exempt), id(exemptToo), id(verified))));
        try {
            check.execute("ar_revcfmbill", Set.of(id(exempt), id(refused), id(verified)));
            fail();
        } catch (KDBizException e) {
            // Only Y, unverified and sourced from the normal bill, is named in the message.
            assertEquals("单据审核失败：[Y]未与上游库存单据自动核销，请检查。", e.getMessage());
        }
    }

    @Test
    public void writeOffRefusedWhileUpstreamNotFullySettled() {
        DynamicObject settled = obj("ap_finapbill", "billno", "S");
        // Every detail row of S has nothing left unsettled, while U has one row with 1 still open.
        row(settled, "detailentry", "unsettleamt", BigDecimal.ZERO);
        DynamicObject open = obj("ap_finapbill", "billno", "U");
        row(open, "detailentry", "unsettleamt", BigDecimal.ZERO);
        row(open, "detailentry", "unsettleamt", BigDecimal.ONE);
        DynamicObject openAr = obj("ar_finarbill", "billno", "R");
        row(openAr, "entry", "e_unsettleamt", BigDecimal.ONE);
        WriteOffSettleCheckBillCtrlService check = new WriteOffSettleCheckBillCtrlService();
        String ap = SettleRelationEnum.APWRITEOFF.getValue();
        assertNull(check.execute(Set.of(id(save(settled))), ap));
        // U is saved inside the call, and the message names it by billno, with the bill type taken
        // from the APWRITEOFF relation.
        assertRefused("财务应付单冲销单据U与上游没有完全结算，请检查", () -> check.execute(Set.of(id(settled), id(save(open))), ap));
        // AR bills keep their open amount in entry.e_unsettleamt instead of
        // detailentry.unsettleamt.
        assertRefused("财务应收单冲销单据R与上游没有完全结算，请检查",
                () -> check.execute(Set.of(id(save(openAr))), SettleRelationEnum.ARWRITEOFF.getValue()));
    }

    /**
     * Unlike the prefix check in ConvertPluginTest, the message must match exactly, and a call
     * that returns normally fails the test.
     */
    private static void assertRefused(String message, Runnable call) {
        try {
            call.run();
            fail();
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
