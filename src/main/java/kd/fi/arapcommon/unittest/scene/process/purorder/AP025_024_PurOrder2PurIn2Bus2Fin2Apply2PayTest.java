/*
 * Runs a longer chain than a direct payable push: a purchase order is pushed to a receipt, then to
 * an estimated payable, a financial payable, a payment application and a payment bill. Each push
 * takes the first bill produced by the previous one, so the chain relies on one target bill per
 * step. initData clears every bill number the test uses, including settlement records, so reruns
 * start from nothing. The test reloads the order after payment and again after unsettling the
 * vouchered settlement records, expecting the second header amount to go from 100 to zero.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

/**
 * 采购订单->采购入库->暂估应付->财务应付->付款申请->付款单(物料行)
 */
public class AP025_024_PurOrder2PurIn2Bus2Fin2Apply2PayTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        //删除采购入库单
        List<String> deletePurIns = Collections.singletonList("AP025_024_purIn_1");
        // Each bill number is fixed and reused by the test method, so clearing it first keeps the
        // pushes from meeting a bill left by a previous run.
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("billno", "in", deletePurIns)});
        //删除暂估应付
        List<String> deleteBusAps = Collections.singletonList("AP025_024_busApBill_1");
        DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "in", deleteBusAps)});
        //删除财务应付
        List<String> deleteFinAps = Collections.singletonList("AP025_024_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        //删除付款申请
        List<String> deleteApplys = Collections.singletonList("AP025_024_payapply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        //删除付款单
        List<String> deletePayBills = Collections.singletonList("AP025_024_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        //删除结算记录
        DeleteServiceHelper.delete("ap_settlerecord", new QFilter[]{new QFilter("billno", "=", "AP025_024_finApBill_1")});
        List<String> deleteRecords = Collections.singletonList("AP025_024_finApBill_1");
        DeleteServiceHelper.delete("ap_settlerecord", new QFilter[]{new QFilter("billno", "in", deleteRecords)});
    }

    /**
     * 采购订单反写-结算金额
     */
    @TestMethod(1)
    @DisplayName("采购订单->采购入库->暂估应付->财务应付->付款申请->付款单(物料行)")
    @Test
    public void purOrderUnitTest_001() {
        //创建采购订单
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_024_purOrder_1", false, true, false, true);
        // The id is kept so each check can reload the stored order, which later stages change.
        long orderOneId = purOrderBillOne.getLong("id");
        //采购订单->采购入库
        DynamicObject[] purInBills = PurInBillTestHelper.fullPushPurInBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_024_purIn_1");
        //采购入库->暂估应付
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Collections.singletonList(purInBills[0].getLong("id")), "AP025_024_busApBill_1");
        //暂估应付->财务应付
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_busbill", Collections.singletonList(busApBills[0].getLong("id")), "AP025_024_finApBill_1");
        //财务应付->付款申请
        DynamicObject[] payApplyBills = PayApplyBillTestHelper.fullPushPayApply("ap_finapbill", Collections.singletonList(finApBills[0].getLong("id")), "AP025_024_payapply_1");
        //付款申请->付款单
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_payapply", Collections.singletonList(payApplyBills[0].getLong("id")), "AP025_024_payBill_1");
        try {
            // Waits five seconds before reading the order back; an interruption is swallowed, so
            // the wait may end early without failing the test.
            Thread.sleep(5000L);
        } catch (InterruptedException ignored) {
        }
        //校验采购订单金额
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // After payment the header should show zero for the first amount and 100 for the second.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.valueOf(100));
        //反结算
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[]{finApBills[0].getLong("id")},
                new Long[]{payBills[0].getLong("id")}, false);
        // The loaded settlement records are marked as vouchered before unsettle runs on them.
        SettleRecordTestHelper.setIsVoucherToTrue(settleRecords);
        // The operation result is not inspected; whether unsettling took effect is judged only by
        // the order amounts read back afterwards.
        OperationServiceHelper.executeOperate("unsettle",
                "ap_settlerecord", settleRecords, OperateOption.create());
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException ignored) {
        }
        //校验反结算后采购订单反写是否正确
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // After unsettling, the second header amount should be back to zero and the first still
        // zero.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.ZERO);
    }
}
