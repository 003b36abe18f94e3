/*
 * Checks quantity excess for business payable bills ("ap_busbill") by reusing the financial
 * payable excess check and changing how billed quantities are summed per purchase inbound entry.
 * directBillValidator records the source purchase inbound entry ids of revaluation bills in
 * hadRevaluationPurInIds, then hands over to the parent check. calculateAllPurBillQtyMap reads
 * that set to choose, for each purchase inbound entry, whether its billed quantity comes from
 * downstream financial payable entries or from business payable entries. It queries the base unit
 * quantities of the chosen entries and adds them to the running totals through
 * calculatePurBillQty.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.model.BillModelFactory;

public class BusApQtyExcessValidator extends FinApQtyExcessValidator {

    //重估业务应付单对应的采购入库单分录id集合
    private Set<Long> hadRevaluationPurInIds = new HashSet<>(64);

    public BusApQtyExcessValidator() {
        super();
        // entityName is set before billModel because the model is looked up by that name.
        super.entityName = "ap_busbill";
        super.billModel = BillModelFactory.getModel(entityName);
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the revaluation flag and source entry id to the parent's field list because
        // directBillValidator reads both from each bill.
        Set<String> selectors = super.preparePropertys();
        selectors.add("isrevaluation");
        selectors.add("e_srcentryid");
        return selectors;
    }

    @Override
    protected Map<Long, String> directBillValidator(List<ExtendedDataEntity> directPurInEntities) {
        for(ExtendedDataEntity entity : directPurInEntities) {
            DynamicObject bill = entity.getDataEntity();
            // Non-revaluation bills add nothing; for a revaluation bill every entry row's source
            // purchase inbound entry id is recorded.
            if(!bill.getBoolean("isrevaluation")) {
                continue;
            } else {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for(DynamicObject busRow:entry) {
                    hadRevaluationPurInIds.add(busRow.getLong("e_srcentryid"));
                }
            }
        }
        // The parent check runs only after the ids are collected, so it sees the complete set for
        // this batch.
        return super.directBillValidator(directPurInEntities);
    }

    @Override
    protected void calculateAllPurBillQtyMap(Map<Long, BigDecimal> calculatePurBillQtyMap, List<Long> purInEntryIds,
                                             Set<Long> orgIds,Set<Long> needRemoveFinApEntryIds) {
        // For each purchase inbound entry, this gives a map from target entity name to the
        // downstream entry ids.
        Map<Long, Map<String, Set<Long>>> allTargetRowIdsMap = BOTPHelper.loadAllTargetRowIdsMap("im_purinbill",
                "billentry", purInEntryIds.toArray(new Long[0]));
        //业务应付单的目标分录id集合
        Map<Long, Set<Long>> targetBusRowIdsMap = new HashMap<>(64);
        //已重估的采购入库分录对应的财务应付单目标分录id集合
        Map<Long, Set<Long>> targetFinRowIdsMap = new HashMap<>(64);
        for(Map.Entry<Long, Map<String, Set<Long>>> entry:allTargetRowIdsMap.entrySet()) {
            Long purEntryId = entry.getKey();
            // For example, if entry 101 was revalued, its "ap_finapbill" targets go to the
            // financial map; otherwise its "ap_busbill" targets go to the business map. A missing
            // target type yields an empty set, so the entry is still listed.
            if (hadRevaluationPurInIds.contains(purEntryId)) {
                Set<Long> targetEntryIds = entry.getValue().getOrDefault("ap_finapbill",new HashSet<>(16));
                targetFinRowIdsMap.put(purEntryId, targetEntryIds);
            } else {
                Set<Long> targetEntryIds = entry.getValue().getOrDefault("ap_busbill", new HashSet<>(16));
                targetBusRowIdsMap.put(purEntryId, targetEntryIds);
            }
        }

        if (!targetBusRowIdsMap.isEmpty()) {
            List<Long> busEntryIds = new ArrayList<>(64);
            for (Map.Entry<Long, Set<Long>> entrySet : targetBusRowIdsMap.entrySet()) {
                busEntryIds.addAll(entrySet.getValue());
            }
            // Excluded entry ids are dropped before the query, so their quantities count as zero.
            busEntryIds.removeAll(needRemoveFinApEntryIds);
            List<String> selectors = new ArrayList<>(8);
            selectors.add(billModel.ENTRY_PK);
            // The alias lets each row be read back by the E_BASEUNITQTY name.
            selectors.add(billModel.ENTRY + "." + billModel.E_BASEUNITQTY + " " + billModel.E_BASEUNITQTY);
            QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
            filter.and(new QFilter(billModel.ENTRY_PK, "in", busEntryIds));
            DataSet busBillDataSet = QueryServiceHelper.queryDataSet("queryBill", entityName, String.join(",", selectors), new QFilter[]{filter}, "");
            Map<Long, BigDecimal> billEntryQtyMap = new HashMap<>(64);
            for (Row busBill : busBillDataSet) {
                billEntryQtyMap.put(busBill.getLong(billModel.ENTRY_PK), busBill.getBigDecimal(billModel.E_BASEUNITQTY));
            }
            // Target ids that the query did not return, because they belong to another org or were
            // removed, add zero.
            calculatePurBillQty(calculatePurBillQtyMap, targetBusRowIdsMap, billEntryQtyMap);
        }
        if (!targetFinRowIdsMap.isEmpty()) {
            List<Long> finApEntryIds = new ArrayList<>(64);
            for (Map.Entry<Long, Set<Long>> entrySet : targetFinRowIdsMap.entrySet()) {
                finApEntryIds.addAll(entrySet.getValue());
            }
            // If the revalued entries have no financial payable targets, the method returns; this
            // is the last step, so only the financial query is skipped.
            if(ObjectUtils.isEmpty(finApEntryIds)) {
                return;
            }
                List<String> selectors = new ArrayList<>(8);
                selectors.add("detailentry.id");
                selectors.add("detailentry.e_baseunitqty e_baseunitqty");
                // The filter uses the business bill model's org field name while the query targets
                // "ap_finapbill".
                QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
                filter.and(new QFilter("detailentry.id", "in", finApEntryIds));
                DataSet finApDataSet = QueryServiceHelper.queryDataSet("queryBill", "ap_finapbill", String.join(",", selectors), new QFilter[]{filter}, "");
                Map<Long, BigDecimal> billEntryQtyMap = new HashMap<>(64);
                for (Row finApBill : finApDataSet) {
                    billEntryQtyMap.put(finApBill.getLong("detailentry.id"), finApBill.getBigDecimal("e_baseunitqty"));
                }
                calculatePurBillQty(calculatePurBillQtyMap, targetFinRowIdsMap, billEntryQtyMap);
        }
    }

    /**
     * Adds quantities to the existing total rather than replacing it. For example, an existing 5
     * with target entries of 3 and 2 and one target absent from the query gives 5+3+2+0 = 10.
     */
    private void calculatePurBillQty(Map<Long, BigDecimal> calculatePurBillQtyMap,
                                     Map<Long, Set<Long>> targetRowIdsMap,
                                     Map<Long, BigDecimal> billEntryQtyMap) {
        for(Map.Entry<Long, Set<Long>> entrySet:targetRowIdsMap.entrySet()) {
            Long purInEntryId = entrySet.getKey();
            Set<Long> apEntryIds = entrySet.getValue();
            BigDecimal calculatePurBillQty = calculatePurBillQtyMap.getOrDefault(purInEntryId, BigDecimal.ZERO);
            for (Long apEntryId : apEntryIds) {
                BigDecimal apEntryQty = billEntryQtyMap.getOrDefault(apEntryId, BigDecimal.ZERO);
                calculatePurBillQty = calculatePurBillQty.add(apEntryQty);
            }
            calculatePurBillQtyMap.put(purInEntryId, calculatePurBillQty);
        }
    }

}
