/*
 * Finds settlement records between given main bills and assistant bills, marks them as having
 * vouchers, and checks for reversal records. One filter on mainbillid and entry.billid serves both
 * loading and the existence check, and isAr only chooses between the receivable and payable record
 * entities.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 结算记录：主方为财务应收/应付单(mainbillid)，辅方单据在分录(entry.billid)；isAr为true时取应收结算记录
 */
public class SettleRecordTestHelper {

    public static String entity(boolean isAr) {
        return isAr ? "ar_settlerecord" : "ap_settlerecord";
    }

    /** 主方单据与辅方单据之间的结算记录 */
    public static QFilter filter(Long[] mainBillIds, Long[] asstBillIds) {
        // Both id lists must match: a record counts only when its main bill is listed and one of
        // its entries points at a listed assistant bill.
        return new QFilter("mainbillid", "in", Arrays.asList(mainBillIds))
                .and(new QFilter("entry.billid", "in", Arrays.asList(asstBillIds)));
    }

    public static DynamicObject[] loadData(Long[] mainBillIds, Long[] asstBillIds, boolean isAr) {
        // Loads only the id field, so callers get records fit for marking but not for reading
        // other fields.
        return BusinessDataServiceHelper.load(entity(isAr), "id", filter(mainBillIds, asstBillIds).toArray());
    }

    /** 标记为已生成凭证并保存 */
    public static void setIsVoucherToTrue(DynamicObject[] records) {
        for (DynamicObject record : records) {
            record.set("isvoucher", Boolean.TRUE);
        }
        // All records are saved in one call after every flag is set.
        SaveServiceHelper.save(records);
    }

    /** 是否有红冲(结算金额为负)的结算记录 */
    public static boolean existsWriteOff(Long[] mainBillIds, Long[] asstBillIds, boolean isAr) {
        // A reversal is any matching record with a negative total settled amount; zero or positive
        // totals do not count.
        return QueryServiceHelper.exists(entity(isAr),
                filter(mainBillIds, asstBillIds).and(new QFilter("totalsettleamt", "<", 0)).toArray());
    }
}
