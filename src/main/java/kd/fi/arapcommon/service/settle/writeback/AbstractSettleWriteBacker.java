/*
 * Drives one writeback batch. Subclasses load the bills; the base class then groups records into
 * per-bill header totals and per-entry record lists, calls the before, main and after hooks, and
 * saves the in-memory bills once at the end. The two maps are instance state filled for one call
 * and cleared in finally, so an instance handles one batch at a time.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 结算回写模板：加载主方单据，按结算记录汇总表头与分录的回写金额，依次执行回写前、回写、回写后处理，
 * 保存单据后释放本批数据
 */
public abstract class AbstractSettleWriteBacker {

    protected static final Log logger = LogFactory.getLog(AbstractSettleWriteBacker.class);

    protected String entityName;
    protected SettleSchemeVO scheme;
    // 单据id -> 表头回写金额
    protected Map<Long, WBAmtInfo> headNeedWBAmtMap = new HashMap<>(64);
    // 主方分录id(明细或计划分录) -> 结算记录
    protected Map<Long, List<SettleRecordVO>> entryIdToSettleRecordMap = new HashMap<>(64);

    /**
     * Must run before writeBack so that subclasses see the entity and scheme.
     */
    public void initParam(SettleWriteBackerParam param) {
        this.entityName = param.getEntityName();
        this.scheme = param.getScheme();
    }

    /**
     * 把结算记录的金额回写到主方单据并保存
     *
     * @return 回写后的单据
     */
    public DynamicObject[] writeBack(List<SettleRecordVO> settleRecordVOList) {
        // Null or empty input returns an empty array without loading or saving anything.
        if (settleRecordVOList == null || settleRecordVOList.isEmpty()) {
            return new DynamicObject[0];
        }
        try {
            DynamicObject[] bills = loadNeedWriteBackBills(settleRecordVOList);
            for (SettleRecordVO record : settleRecordVOList) {
                // Records for the same bill add up; for example, totals of 30 and 70 on bill 1
                // give wbAmt 100.
                headNeedWBAmtMap.computeIfAbsent(record.getMainBillId(), id -> new WBAmtInfo())
                        .add(record.getTotalSettleAmt(), record.getLocalTotalSettleamt());
                entryIdToSettleRecordMap.computeIfAbsent(record.getMainBillEntryId(), id -> new ArrayList<>(4))
                        .add(record);
            }
            beforeDoWriteBack(bills, settleRecordVOList);
            doWriteBack(settleRecordVOList);
            afterDoWriteBack(bills, settleRecordVOList);
            // Saving happens only after all three hooks succeed; an exception skips the save but
            // still clears the maps.
            SaveServiceHelper.save(bills);
            return bills;
        } finally {
            release();
        }
    }

    protected abstract DynamicObject[] loadNeedWriteBackBills(List<SettleRecordVO> settleRecordVOList);

    protected abstract void beforeDoWriteBack(DynamicObject[] bills, List<SettleRecordVO> settleRecordVOList);

    protected abstract void doWriteBack(List<SettleRecordVO> settleRecordVOList);

    protected abstract void afterDoWriteBack(DynamicObject[] bills, List<SettleRecordVO> settleRecordVOList);

    protected void release() {
        headNeedWBAmtMap.clear();
        entryIdToSettleRecordMap.clear();
    }

    /**
     * 锁定金额是否随结算回写：辅方单据由主方单据下推(BOTP)生成时，下推已锁定了金额，不再回写；
     * 其他结算(如单据间互相结算)须同时占用未锁定金额
     */
    protected boolean isWBLock(SettleRecordVO firstRecord, String entityName) {
        // Only the first record's entries are checked. It returns false at the first auxiliary
        // entry whose nearest upstream bills include the main bill, and true otherwise.
        for (SettleRecordEntryVO entry : firstRecord.getEntrys()) {
            Map<Long, List<Long>> upBillIds = BOTPHelper.loadNearUpBillIds(entry.getBillEntity(), entityName,
                    new Long[] {entry.getBillId()});
            List<Long> ups = upBillIds.get(entry.getBillId());
            if (ups != null && ups.contains(firstRecord.getMainBillId())) {
                return false;
            }
        }
        return true;
    }
}
