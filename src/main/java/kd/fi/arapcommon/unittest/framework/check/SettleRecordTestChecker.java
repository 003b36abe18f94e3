/*
 * Queries settlement records for each bill id, sums the relevant amount field and checks the
 * loaded bill's settled and unsettled header fields against that sum; isAr picks the AR or AP
 * entity and field names throughout.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

/**
 * 结算金额与结算流水：每张单据的已结算金额等于其结算记录(含红冲记录)的金额合计，未结算金额等于总额减已结算金额
 */
public class SettleRecordTestChecker {

    /**
     * Main bills are summed by the record header's totalsettleamt on mainbillid, auxiliary bills
     * by the entry's settleamt on entry.billid.
     */
    public static void checkSettleAmtAndJournal(Long[] mainBillIds, Long[] asstBillIds, boolean isAr) {
        String recordEntity = SettleRecordTestHelper.entity(isAr);
        for (Long id : mainBillIds) {
            check(isAr ? "ar_finarbill" : "ap_finapbill", id, isAr ? "recamount" : "pricetaxtotal",
                    sum(recordEntity, "totalsettleamt", new QFilter("mainbillid", "=", id)));
        }
        for (Long id : asstBillIds) {
            check(isAr ? "cas_recbill" : "cas_paybill", id, isAr ? "actrecamt" : "actpayamt",
                    sum(recordEntity, "entry.settleamt", new QFilter("entry.billid", "=", id)));
        }
    }

    /**
     * No matching rows gives zero, so a bill with no settlement is expected to show settleamount
     * 0.
     */
    private static BigDecimal sum(String entity, String field, QFilter filter) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entity, field, filter.toArray())) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }

    private static void check(String entity, Long id, String totalKey, BigDecimal settled) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        PurOrderBillTestChecker.assertAmt(bill, "settleamount", settled);
        // Example: a total of 100 with records of 30 and 50 expects settleamount 80 and
        // unsettleamount 20.
        PurOrderBillTestChecker.assertAmt(bill, "unsettleamount", bill.getBigDecimal(totalKey).subtract(settled));
    }
}
