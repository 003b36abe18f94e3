/*
 * Runs the chain purchase order, receipt, estimated payable, invoice, financial payable, payment
 * application and payment bill, then checks two reversals. With the settlement records marked as
 * vouchered, cancelling payment on the payment bill must be rejected and must leave both the order
 * write-back and the finished payment bill unchanged. Unsettling those same records must then
 * succeed, return the order header amount to zero, restore the payment bill to its initial state
 * and leave a write-off settlement record behind. Cleanup runs at the start of the test method
 * through deleteData rather than in initData, and also switches off parameter ap_001 and sets the
 * timeout.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.bos.unittest.rules.KDTimeout;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.ApInvoiceBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

/**
 * 采购订单->采购入库->暂估应付->收票单->财务应付->付款申请->付款单
 */
public class AP025_029_PurOrder2PurIn2Bus2Inv2Fin2Apply2PayTest extends AbstractJUnitTestWithOutFormPlugIn {

    @Override
    public void initData() {
        // Nothing is cleared here; deleteData, called from the test itself, removes earlier data.
        super.initData();
    }

    @TestMethod(1)
    @DisplayName("采购订单->采购入库->暂估应付->收票单->财务应付->付款申请->付款单(物料行)")
    @Test
    public void purOrderUnitTest_001() {
        // Cleanup must come first so the fixed bill numbers used below are free and ap_001 is off
        // before the invoice push.
        deleteData();
        //创建采购订单
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_029_purOrder_1", false, true, false, true);
        long orderOneId = purOrderBillOne.getLong("id");
        //采购订单->采购入库
        DynamicObject[] purInBills = PurInBillTestHelper.fullPushPurInBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_029_purIn_1");
        //采购入库->暂估应付
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Collections.singletonList(purInBills[0].getLong("id")), "AP025_029_busApBill_1");
        //暂估应付->收票单
        DynamicObject apInvoice = ApInvoiceBillTestHelper.pushInvoice("ap_busbill", Collections.singletonList(busApBills[0].getLong("id")));
        //收票单->财务应付
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_invoice", Collections.singletonList(apInvoice.getLong("id")), "AP025_029_finApBill_1");
        //财务应付->付款申请
        DynamicObject[] payApplyBills = PayApplyBillTestHelper.fullPushPayApply("ap_finapbill", Collections.singletonList(finApBills[0].getLong("id")), "AP025_029_payapply_1");
        try {
            // Waits five seconds before pushing the payment bill; an interruption is swallowed, so
            // the wait may end early without failing.
            Thread.sleep(5000L);
        } catch (InterruptedException ignored) {
        }
        //付款申请->付款单
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_payapply", Collections.singletonList(payApplyBills[0].getLong("id")), "AP025_029_payBill_1");
        // The payment bill id is kept because it is used for the cancel-payment call, the reloads
        // and every settlement record lookup below.
        long payBillId = payBills[0].getLong("id");
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException ignored) {
        }
        //校验采购订单金额
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // The header expects zero and 100; the two entry rows below expect 60 and 40 as their
        // third amount, which add up to that 100.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.valueOf(100));
        DynamicObjectCollection billEntry = purOrderBillOne.getDynamicObjectCollection("billentry");
        PurOrderBillTestChecker.validatePurOrderApData(billEntry.get(0), BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.valueOf(60));
        PurOrderBillTestChecker.validatePurOrderApData(billEntry.get(1), BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.valueOf(40));

        //将结算记录标记为已生成凭证
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{finApBills[0].getLong("id")},
                new Long[]{payBillId}, false);
        // Marking the records as vouchered is what the cancel-payment step below is expected to
        // trip over; the same marked array is reused for unsettling later.
        SettleRecordTestHelper.setIsVoucherToTrue(records);
        //反付款
        OperationResult cancelpay = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill",
                new Object[]{payBillId}, OperateOption.create());
        // The test passes only if cancelling payment is rejected: the result message must contain
        // the validation error text, so a successful cancel fails the assertion.
        assertEquals("取消付款自动失败", true, cancelpay.getMessage().contains("数据校验发现错误"));
        //校验反付款失败后采购订单反写是否正确
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // Repeating the earlier expected values shows the rejected cancel left the order
        // write-back as it was: header zero and 100, rows 60 and 40.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.valueOf(100));
        billEntry = purOrderBillOne.getDynamicObjectCollection("billentry");
        PurOrderBillTestChecker.validatePurOrderApData(billEntry.get(0), BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.valueOf(60));
        PurOrderBillTestChecker.validatePurOrderApData(billEntry.get(1), BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.valueOf(40));
        //反付款失败后校验付款单
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        // The payment bill must still be in its finished state, since the cancel did not go
        // through.
        CasPayBillTestChecker.validateFinishCasPayBill(payBill);

        //反结算
        OperationResult unsettle = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", records, OperateOption.create());
        // Fails the test if unsettling did not succeed, before any post-unsettle check runs.
        assertInvokeOperation(unsettle);
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException ignored) {
        }
        //校验反结算后采购订单反写是否正确
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // The header's second amount drops from 100 to zero, while the row checks still expect 60
        // and 40, so unsettling is expected to leave those row values alone.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.ZERO);
        billEntry = purOrderBillOne.getDynamicObjectCollection("billentry");
        PurOrderBillTestChecker.validatePurOrderApData(billEntry.get(0), BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.valueOf(60));
        PurOrderBillTestChecker.validatePurOrderApData(billEntry.get(1), BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.valueOf(40));
        //反结算后校验付款单
        payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        // Unsettling should return the payment bill to its initial state.
        CasPayBillTestChecker.validateInitialCasPayBill(payBill);
        // Checks the settled amounts and journal entries for the same payable and payment bill
        // pairing used to load the records.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finApBills[0].getLong("id")},
                new Long[]{payBillId}, false);
        //校验已生成凭证的结算记录反结算时生成了红冲结算记录
        boolean isExists = SettleRecordTestHelper.existsWriteOff(new Long[]{finApBills[0].getLong("id")},
                new Long[]{payBillId}, false);
        // Because the unsettled records were vouchered, unsettling must have added a write-off
        // settlement record for this pairing rather than leaving none.
        assertEquals("已生成凭证的结算记录反结算未生成红冲结算记录。", true, isExists);
    }

    /**
     * Removes every bill the test creates, by its fixed bill number, and then adjusts settings the
     * test depends on.
     */
    private void deleteData() {
        //删除采购入库单
        List<String> deletePurIns = Collections.singletonList("AP025_029_purIn_1");
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("billno", "in", deletePurIns)});
        //删除暂估应付
        List<String> deleteBusAps = Collections.singletonList("AP025_029_busApBill_1");
        DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "in", deleteBusAps)});
        //删除财务应付
        List<String> deleteFinAps = Collections.singletonList("AP025_029_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        //删除付款申请
        List<String> deleteApplys = Collections.singletonList("AP025_029_payapply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        //删除付款单
        List<String> deletePayBills = Collections.singletonList("AP025_029_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        //参数ap_001开启时将其关闭
        long orgId = BaseDataTestProvider.getDetailInitOrg().getLong("id");
        // The parameter is read for the initial organisation and written only when it is on, so a
        // run with it already off makes no change.
        if (SystemParameterHelper.getAPBooleanParam(orgId, "ap_001")) {
            ApInvoiceBillTestHelper.setAP001(orgId, false);
        }
        // Replaces the inherited timeout with a KDTimeout of 500000 milliseconds.
        timeout = new KDTimeout(500000L);
    }
}
