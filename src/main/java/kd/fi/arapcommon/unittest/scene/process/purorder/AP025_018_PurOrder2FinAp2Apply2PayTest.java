/*
 * Drives a purchase order through pushes to a financial payable, a payment application and a
 * payment bill, then checks the amounts written back on the order before and after unsettling the
 * resulting settlement records. initData runs first and removes bills left by earlier runs under
 * the fixed bill numbers the test reuses, so each run creates fresh ones. The test method builds
 * each bill from the first bill produced by the previous push, then reloads the order by id at
 * each checkpoint and compares its header amounts.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

/**
 * 付款，反结算流程 测试采购订单->财务应付->付款申请->付款单
 */
public class AP025_018_PurOrder2FinAp2Apply2PayTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        //删除数据
        List<String> deleteFinAps = Collections.singletonList("AP025_018_finApBill_1");
        // Deletion is keyed by bill number only, so any bill of this type carrying that number is
        // removed, whatever created it.
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deleteApplys = Collections.singletonList("AP025_018_payApply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        List<String> deletePayBills = Collections.singletonList("AP025_018_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
    }

    /**
     * 采购订单反写-结算金额
     */
    @TestMethod(1)
    @DisplayName("采购订单->财务应付->付款申请->付款单(物料行)")
    @Test
    public void purOrderUnitTest_001() {
        //创建采购订单
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_018_purOrder_1", false, true, false);
        // The id is kept because later stages change the stored order, so every check reloads it
        // by this id instead of reusing the in-memory object.
        long orderOneId = purOrderBillOne.getLong("id");
        //采购订单->财务应付
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_018_finApBill_1");
        //财务应付->付款申请
        DynamicObject[] payApplys = PayApplyBillTestHelper.fullPushPayApply("ap_finapbill", Collections.singletonList(finApBills[0].getLong("id")), "AP025_018_payApply_1");
        //付款申请->付款单
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_payapply", Collections.singletonList(payApplys[0].getLong("id")), "AP025_018_payBill_1");
        try {
            // Waits five seconds before reading the order back; an interruption is swallowed, so
            // the wait can end early without failing the test.
            Thread.sleep(5000L);
        } catch (InterruptedException ignored) {
        }
        //校验采购订单金额
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // Once the payment bill exists, the order header is expected to show zero for the first
        // amount and 100 for the second.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.valueOf(100));
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException ignored) {
        }
        //反结算
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[]{finApBills[0].getLong("id")},
                new Long[]{payBills[0].getLong("id")}, false);
        // Unsettle runs on every settlement record found for the pairing of this payable bill id
        // with this payment bill id.
        OperationResult operationResult = OperationServiceHelper.executeOperate("unsettle",
                "ap_settlerecord", settleRecords, OperateOption.create());
        // Stops the test if unsettling reports failure, so the final check never runs against an
        // order that was not reversed.
        OperationHelper.assertResult(operationResult);
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException ignored) {
        }
        //校验反结算后采购订单反写是否正确
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // After unsettling, the second header amount should fall from 100 back to zero while the
        // first stays zero.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.ZERO);
    }
}
