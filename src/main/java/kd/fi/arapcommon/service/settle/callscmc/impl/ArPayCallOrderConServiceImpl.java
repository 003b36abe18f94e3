/*
 * Adapts cash payment bills as the assisting side of a settlement write-back to contract
 * execution, and groups settled amounts by dimension. prepareAsstParam loads each cas_paybill
 * named by a record entry and indexes the bills in asstBillMap and their entry rows in
 * asstBillEntryMap, both by id. prepareAsstSameDimensionParam then uses those maps to group each
 * main bill's record entries under a key. The key is built from the payment type's biztype and the
 * entry's core bill type, id and entry id. buildAsstParam turns one record entry and an amount
 * into a parameter map. Record entries from other entities are left out of grouping and get an
 * empty parameter map, and main bills flagged istransfer are rejected.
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
 * 结算反写合同执行，辅助方为付款单
 *
 */
public class ArPayCallOrderConServiceImpl extends AbstractDimensionService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        // Payment bill rows are named entry and their settled amount is e_settledamt, unlike the
        // detailentry/settledamt pair used for payable finance bills.
        this.entryName = "entry";
        this.eSettleAmtName = "e_settledamt";
    }

    @Override
    protected Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam() {
        Map<Long, Map<String, List<SettleRecordEntryVO>>> asstSameDimensionMap = new HashMap<>(64);
        for (Map.Entry<Long, List<SettleRecordEntryVO>> entrySet : settleRecordsMap.entrySet()) {
            Long mainBillId = entrySet.getKey();
            // settleRecordsMap keys are unique, so this lookup falls back to a new map each time;
            // the map is stored after the inner loop.
            Map<String, List<SettleRecordEntryVO>> sameDimensionMap = asstSameDimensionMap.getOrDefault(mainBillId, new HashMap<>(64));
            List<SettleRecordEntryVO> recordEntryS = entrySet.getValue();
            for (SettleRecordEntryVO recordEntry : recordEntryS) {
                String asstBillEntity = recordEntry.getBillEntity();
                DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
                DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
                // Only cash payment bills are grouped. A main bill whose records all come from
                // other entities still ends up with an empty map.
                if ("cas_paybill".equals(asstBillEntity)) {
                    String bizType = asstBill.getString("paymenttype.biztype");
                    String eCoreBillType = asstEntry.getString("e_corebilltype");
                    long eCoreBillId = asstEntry.getLong("e_corebillid");
                    long eCoreBillEntryId = asstEntry.getLong("e_corebillentryid");
                    // The key is a plain concatenation: biztype "P", core type "T", id 12 and
                    // entry id 3 give "PT123". Record entries with the same key land in one list.
                    String dimension = bizType + eCoreBillType + eCoreBillId + eCoreBillEntryId;
                    List<SettleRecordEntryVO> sameDimensionEntrys = sameDimensionMap.getOrDefault(dimension, new ArrayList<>(64));
                    sameDimensionEntrys.add(recordEntry);
                    // getOrDefault does not store the new list, so this put is what adds it the
                    // first time a key appears.
                    sameDimensionMap.put(dimension, sameDimensionEntrys);
                }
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
        // Checked after the two lookups. For any other entity an empty map is returned and no bill
        // fields are read.
        if (!"cas_paybill".equals(recordEntry.getBillEntity())) {
            return asstParamMap;
        }
        // The amount is passed through unchanged, whereas the receipt variant with the reversed
        // amount negates it.
        asstParamMap.put("amount", disposeAmt);
        asstParamMap.put("bizType", asstBill.getString("paymenttype.biztype"));
        asstParamMap.put("recMainBillEntity", asstEntry.getString("e_corebilltype"));
        asstParamMap.put("recMainBillID", asstEntry.getLong("e_corebillid"));
        asstParamMap.put("recMainBillEntryID", asstEntry.getLong("e_corebillentryid"));
        return asstParamMap;
    }

    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        List<Long> asstCasPayIds = new ArrayList<>(64);
        for (SettleRecordVO settleRecord : settleRecords) {
            List<SettleRecordEntryVO> recordEntrys = settleRecord.getEntrys();
            for (SettleRecordEntryVO recordEntry : recordEntrys) {
                if ("cas_paybill".equals(recordEntry.getBillEntity())) {
                    asstCasPayIds.add(recordEntry.getBillId());
                }
            }
        }
        // Skips the query when no cash payment bill is referenced, so this method never sends an
        // empty IN filter.
        if (!asstCasPayIds.isEmpty()) {
            String selectors = "entry.id,paymenttype,e_corebilltype,e_corebillid,e_corebillentryid";
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("cas_paybill", selectors, new QFilter[]{new QFilter("id", "in", asstCasPayIds)});
            for (DynamicObject asstBill : asstBills) {
                asstBillMap.put(asstBill.getLong("id"), asstBill);
                DynamicObjectCollection entry = asstBill.getDynamicObjectCollection("entry");
                for (DynamicObject detail : entry) {
                    // Entry rows are indexed by their own id, which is the key that getBillEntryId
                    // is looked up by in the other methods.
                    asstBillEntryMap.put(detail.getLong("id"), detail);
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
