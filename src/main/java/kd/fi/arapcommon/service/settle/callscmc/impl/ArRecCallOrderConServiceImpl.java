/*
 * Adapts receipt bills as the assisting side of a settlement write-back to contract execution,
 * handling both ar_receivedbill and cas_recbill records. prepareAsstParam splits the record
 * entries by entity and loads each group. It indexes the bills in asstBillMap and, for cas_recbill
 * only, their entry rows in asstBillEntryMap. prepareAsstSameDimensionParam groups each main
 * bill's record entries under a dimension key, and buildAsstParam builds the per-entry parameter
 * map from the same loaded fields. An ar_receivedbill is keyed and described by its receipt type's
 * biztype alone. A cas_recbill adds its confirm flag and its entry's core bill type, id and entry
 * id. Main bills flagged istransfer are rejected.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.settle.callscmc.AbstractDimensionService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 结算反写合同执行，辅助方为应收收款单或出纳收款单
 *
 */
public class ArRecCallOrderConServiceImpl extends AbstractDimensionService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        this.entryName = "entry";
        // Receipt bill rows are named entry and their settled amount is e_settledamt.
        this.eSettleAmtName = "e_settledamt";
    }

    @Override
    protected Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam() {
        Map<Long, Map<String, List<SettleRecordEntryVO>>> asstSameDimensionMap = new HashMap<>(64);
        for (Map.Entry<Long, List<SettleRecordEntryVO>> entrySet : settleRecordsMap.entrySet()) {
            Long mainBillId = entrySet.getKey();
            // settleRecordsMap keys are unique, so this always falls back to a new map, which is
            // stored once the inner loop ends.
            Map<String, List<SettleRecordEntryVO>> sameDimensionMap = asstSameDimensionMap.getOrDefault(mainBillId, new HashMap<>(64));
            List<SettleRecordEntryVO> recordEntryS = entrySet.getValue();
            for (SettleRecordEntryVO recordEntry : recordEntryS) {
                String asstBillEntity = recordEntry.getBillEntity();
                DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
                DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
                // Stays null for any entity other than the two below, and such record entries are
                // skipped.
                String dimension = null;
                // 应收收款单
                if ("ar_receivedbill".equals(asstBillEntity)) {
                    // For ar_receivedbill only the biztype forms the key, so its record entries
                    // with equal biztype share one group per main bill. asstEntry is not read
                    // here, because no entry rows are loaded for this entity.
                    dimension = asstBill.getString("rectype.biztype");
                } else if ("cas_recbill".equals(asstBillEntity)) {
                    // 出纳收款单
                    String bizType = asstBill.getString("receivingtype.biztype");
                    boolean confirmLogo = asstBill.getBoolean("confirmlogo");
                    String eCoreBillType = asstEntry.getString("e_corebilltype");
                    long eCoreBillId = asstEntry.getLong("e_corebillid");
                    long eCoreBillEntryId = asstEntry.getLong("e_corebillentryid");
                    // The boolean is concatenated as "true" or "false": biztype "R", confirmed,
                    // core type "T", id 7 and entry id 9 give "RtrueT79".
                    dimension = bizType + confirmLogo + eCoreBillType + eCoreBillId + eCoreBillEntryId;
                }
                if (null == dimension) {
                    continue;
                }
                List<SettleRecordEntryVO> sameDimensionEntrys = sameDimensionMap.getOrDefault(dimension, new ArrayList<>(64));
                sameDimensionEntrys.add(recordEntry);
                // The put stores the list when a key is first seen, since getOrDefault leaves the
                // map unchanged.
                sameDimensionMap.put(dimension, sameDimensionEntrys);
            }
            asstSameDimensionMap.put(mainBillId, sameDimensionMap);
        }
        return asstSameDimensionMap;
    }

    @Override
    protected Map<String, Object> buildAsstParam(BigDecimal disposeAmt, SettleRecordEntryVO recordEntry) {
        Map<String, Object> asstParamMap = new HashMap<>(16);
        DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
        DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
        asstParamMap.put("amount", disposeAmt);
        // 应收收款单
        if ("ar_receivedbill".equals(recordEntry.getBillEntity())) {
            asstParamMap.put("bizType", asstBill.getString("rectype.biztype"));
        } else {
            // 出纳收款单
            asstParamMap.put("bizType", asstBill.getString("receivingtype.biztype"));
            asstParamMap.put("confirmLogo", asstBill.getBoolean("confirmlogo"));
            // These three values are read from the entry row that prepareAsstParam indexed by
            // entry id.
            asstParamMap.put("recMainBillEntity", asstEntry.getString("e_corebilltype"));
            asstParamMap.put("recMainBillID", asstEntry.getLong("e_corebillid"));
            asstParamMap.put("recMainBillEntryID", asstEntry.getLong("e_corebillentryid"));
        }
        return asstParamMap;
    }

    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        List<Long> asstCasRecIds = new ArrayList<>(64);
        List<Long> asstArRecIds = new ArrayList<>(64);
        for (SettleRecordVO settleRecord : settleRecords) {
            List<SettleRecordEntryVO> recordEntrys = settleRecord.getEntrys();
            for (SettleRecordEntryVO recordEntry : recordEntrys) {
                // Every record not from ar_receivedbill is loaded as cas_recbill, matching the
                // else branch of buildAsstParam.
                if ("ar_receivedbill".equals(recordEntry.getBillEntity())) {
                    asstArRecIds.add(recordEntry.getBillId());
                } else {
                    asstCasRecIds.add(recordEntry.getBillId());
                }
            }
        }
        if (!asstArRecIds.isEmpty()) {
            // Only the receipt type is loaded, since the key and parameters for ar_receivedbill
            // need only its biztype.
            String selectors = "id,rectype";
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("ar_receivedbill", selectors, new QFilter[]{new QFilter("id", "in", asstArRecIds)});
            for (DynamicObject asstBill : asstBills) {
                asstBillMap.put(asstBill.getLong("id"), asstBill);
            }
        }
        if (!asstCasRecIds.isEmpty()) {
            // Besides the header fields, the entry id and core bill fields are loaded so that the
            // entry rows can be indexed below.
            String selectors = "id,receivingtype,confirmlogo,e_corebilltype,e_corebillid,e_corebillentryid,entry.id";
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("cas_recbill", selectors, new QFilter[]{new QFilter("id", "in", asstCasRecIds)});
            for (DynamicObject asstBill : asstBills) {
                asstBillMap.put(asstBill.getLong("id"), asstBill);
                DynamicObjectCollection entries = asstBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    // Entry rows are keyed by their own id, so buildAsstParam and grouping can
                    // find them from a record entry's bill entry id.
                    asstBillEntryMap.put(entry.getLong("id"), entry);
                }
            }
        }
    }

    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        // A main bill whose istransfer flag is set takes no part in the write-back.
        return !mainBill.getBoolean("istransfer");
    }
}
