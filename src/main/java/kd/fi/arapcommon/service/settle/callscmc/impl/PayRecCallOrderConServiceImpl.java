/*
 * Adapts receipt bills as the assisting side of a settlement write-back to contract execution,
 * with the amount reversed in sign. prepareAsstParam loads cas_recbill records, and records of
 * every other entity as ar_receivedbill, each with only its receipt type, into asstBillMap.
 * prepareAsstSameDimensionParam groups each main bill's record entries by that receipt type's
 * biztype alone. buildAsstParam reports the negated amount together with the same biztype under
 * one key. Every main bill is accepted, and no entry rows are loaded or read.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.settle.callscmc.AbstractDimensionService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 结算反写合同执行，辅助方为收款单，金额取反
 *
 */
public class PayRecCallOrderConServiceImpl extends AbstractDimensionService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        // Four inherited field names are set here, two more than in the other receipt and payment
        // variants.
        this.entryName = "entry";
        // 替换entry的核销金额
        this.eSettleAmtName = "e_settledamt";
        // 替换entry的核心单据ID
        this.eCoreBillIdName = "e_corebillid";
        // 替换entry的合同ID
        this.eConBillIdName = "conbillid";
    }

    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        List<Long> asstCasRecIds = new ArrayList<>(64);
        List<Long> asstArRecIds = new ArrayList<>(64);
        for (SettleRecordVO settleRecord : settleRecords) {
            List<SettleRecordEntryVO> recordEntrys = settleRecord.getEntrys();
            for (SettleRecordEntryVO recordEntry : recordEntrys) {
                // Only cas_recbill is tested, and any other entity is loaded as ar_receivedbill,
                // whereas grouping below skips entities that are neither.
                if ("cas_recbill".equals(recordEntry.getBillEntity())) {
                    asstCasRecIds.add(recordEntry.getBillId());
                } else {
                    asstArRecIds.add(recordEntry.getBillId());
                }
            }
        }
        if (!asstArRecIds.isEmpty()) {
            String selectors = "id,rectype";
            // Only rectype is needed, since grouping and buildAsstParam read nothing but its
            // biztype.
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("ar_receivedbill", selectors, new QFilter[]{new QFilter("id", "in", asstArRecIds)});
            for (DynamicObject asstBill : asstBills) {
                asstBillMap.put(asstBill.getLong("id"), asstBill);
            }
        }
        if (!asstCasRecIds.isEmpty()) {
            // Cash receipt bills carry their type as receivingtype, so their biztype is read
            // through that path later.
            String selectors = "id,receivingtype";
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("cas_recbill", selectors, new QFilter[]{new QFilter("id", "in", asstCasRecIds)});
            for (DynamicObject asstBill : asstBills) {
                asstBillMap.put(asstBill.getLong("id"), asstBill);
            }
        }
    }

    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        // No main bill is rejected here, unlike the istransfer check in the other receipt variant.
        return true;
    }

    @Override
    protected Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam() {
        Map<Long, Map<String, List<SettleRecordEntryVO>>> asstSameDimensionMap = new HashMap<>(64);
        for (Map.Entry<Long, List<SettleRecordEntryVO>> entrySet : settleRecordsMap.entrySet()) {
            Long mainBillId = entrySet.getKey();
            // settleRecordsMap keys are unique, so this falls back to a new map, which is stored
            // after the inner loop.
            Map<String, List<SettleRecordEntryVO>> sameDimensionMap = asstSameDimensionMap.getOrDefault(mainBillId, new HashMap<>(64));
            List<SettleRecordEntryVO> recordEntryS = entrySet.getValue();
            for (SettleRecordEntryVO recordEntry : recordEntryS) {
                String asstBillEntity = recordEntry.getBillEntity();
                DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
                String dimension = null;
                // 出纳收款单
                if ("cas_recbill".equals(asstBillEntity)) {
                    // For either entity the key is the bare biztype, so records from both entities
                    // with an equal biztype share one group.
                    dimension = asstBill.getString("receivingtype.biztype");
                } else if ("ar_receivedbill".equals(asstBillEntity)) {
                    // 应收收款单
                    dimension = asstBill.getString("rectype.biztype");
                }
                if (null == dimension) {
                    continue;
                }
                List<SettleRecordEntryVO> sameDimensionEntrys = sameDimensionMap.getOrDefault(dimension, new ArrayList<>(64));
                sameDimensionEntrys.add(recordEntry);
                // Needed on the first sight of a key, because getOrDefault does not store the new
                // list.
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
        // The sign is reversed: a disposeAmt of 150.00 is passed on as -150.00.
        asstParamMap.put("amount", disposeAmt.negate());
        if ("cas_recbill".equals(recordEntry.getBillEntity())) {
            // Both entities report their biztype under this same key; any record not from
            // cas_recbill reads rectype.biztype instead.
            asstParamMap.put("recbill_rectype_biztype", asstBill.getString("receivingtype.biztype"));
        } else {
            asstParamMap.put("recbill_rectype_biztype", asstBill.getString("rectype.biztype"));
        }
        return asstParamMap;
    }
}
