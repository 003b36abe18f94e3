/*
 * Prepares and checks receivable finance bills (ar_finarbill) as the assisting side when a
 * settlement writes back to contract execution. initParam sets the entry and settled-amount field
 * names to entry and e_settledamt. prepareAsstParam loads every receivable bill named by the
 * record entries into asstBillMap. isMainBillLegal reads those bills and rejects the main bill if
 * any row of any linked receivable bill has a core bill reference. The check therefore expects
 * prepareAsstParam to have loaded the same records first.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.settle.callscmc.AbstractNoAsstParamService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 结算反写合同执行，辅助方为财务应收单
 *
 */
public class ArSelfCallOrderConServiceImpl extends AbstractNoAsstParamService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        // Assigned after super.initParam, so these override any value that call leaves in the same
        // fields.
        this.entryName = "entry";
        this.eSettleAmtName = "e_settledamt";
    }

    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        // Returns before loading when there are no records, so no query is built from an empty id
        // list.
        if (ObjectUtils.isEmpty(settleRecords)) {
            return;
        }
        List<Long> asstBillIds = new ArrayList<>(64);
        for (SettleRecordVO settleRecord : settleRecords) {
            List<SettleRecordEntryVO> entrys = settleRecord.getEntrys();
            for (SettleRecordEntryVO recordEntry : entrys) {
                asstBillIds.add(recordEntry.getBillId());
            }
        }
        // Only the row id and the core bill reference fields are loaded, which is exactly what
        // isMainBillLegal reads.
        String selectors = "entry.id,corebillid,corebillentryid";
        DynamicObject[] asstBills = BusinessDataServiceHelper.load("ar_finarbill", selectors, new QFilter[]{new QFilter("id", "in", asstBillIds)});
        for (DynamicObject asstBill : asstBills) {
            asstBillMap.put(asstBill.getLong("id"), asstBill);
        }
    }

    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        List<SettleRecordEntryVO> allAsstRecords = new ArrayList<>(64);
        // When the settle entry param is 1, records are looked up per entry row id and collected;
        // otherwise they are looked up by the main bill id.
        if (1 == scheme.getSettleEntryParam()) {
            DynamicObjectCollection detailEntry = mainBill.getDynamicObjectCollection("entry");
            for (DynamicObject detailRow : detailEntry) {
                List<SettleRecordEntryVO> asstRecords = settleRecordsMap.get(detailRow.getLong("id"));
                if (!ObjectUtils.isEmpty(asstRecords)) {
                    allAsstRecords.addAll(asstRecords);
                }
            }
        } else {
            // A bill id with no records gives an empty list, so nothing is checked and the method
            // returns true.
            allAsstRecords = settleRecordsMap.getOrDefault(mainBill.getLong("id"), new ArrayList<>(2));
        }
        // 辅助方单据任一分录关联了核心单据时，主单不参与反写
        for (SettleRecordEntryVO asstRecord : allAsstRecords) {
            // 应收单
            DynamicObject asstBill = asstBillMap.get(asstRecord.getBillId());
            DynamicObjectCollection detailEntry = asstBill.getDynamicObjectCollection("entry");
            for (DynamicObject detail : detailEntry) {
                long coreBillId = detail.getLong("corebillid");
                long coreBillEntryId = detail.getLong("corebillentryid");
                // Either non-zero id counts as linked; for example, corebillid 0 with
                // corebillentryid 8 returns false. Every row of the receivable bill is scanned.
                if ((0 != coreBillId) || (0 != coreBillEntryId)) {
                    return false;
                }
            }
        }
        return true;
    }
}
