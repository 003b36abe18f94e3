/*
 * Checks that financial payables pushed straight from purchase inbound bills do not bill more base
 * quantity against an inbound row than that row holds. validate keeps only bills whose
 * sourcebilltype is the inbound entity, and directBillValidator maps their rows back to inbound
 * rows, adds up the quantity of other rows of this entity already pushed from the same inbound
 * rows plus the rows being checked, and compares absolute values. It returns one message per
 * failing bill listing its row positions. entityName and billModel, set in the constructor, supply
 * every entity and field name used by the queries.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 财务应付单数量超额校验：直接由采购入库单生成的单据，其分录连同该采购入库分录已有的下游分录，
 * 基本数量合计不得超过采购入库分录的基本数量
 */
public class FinApQtyExcessValidator extends AbstractValidator {

    protected static final String PURIN = "im_purinbill";

    protected String entityName;
    protected BillModel billModel;

    public FinApQtyExcessValidator() {
        // billModel is looked up from entityName, so both must name the same entity.
        entityName = "ap_finapbill";
        billModel = BillModelFactory.getModel(entityName);
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the org, source bill type and base quantity fields that the checks read from the
        // loaded bills.
        Set<String> selectors = super.preparePropertys();
        selectors.add(billModel.HEAD_ORG);
        selectors.add("sourcebilltype");
        selectors.add(billModel.E_BASEUNITQTY);
        return selectors;
    }

    @Override
    public void validate() {
        List<ExtendedDataEntity> directPurInEntities = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            // Bills from any other source, or with no source, are not checked here.
            if (PURIN.equals(entity.getDataEntity().getString("sourcebilltype"))) {
                directPurInEntities.add(entity);
            }
        }
        // No direct bills means no queries are run.
        if (directPurInEntities.isEmpty()) {
            return;
        }
        Map<Long, String> errors = directBillValidator(directPurInEntities);
        for (ExtendedDataEntity entity : directPurInEntities) {
            // Errors are keyed by bill id, so only bills with at least one failing row get a
            // message.
            String error = errors.get(entity.getDataEntity().getLong("id"));
            if (error != null) {
                addErrorMessage(entity, error);
            }
        }
    }

    /**
     * @return 单据id -> 错误信息
     */
    protected Map<Long, String> directBillValidator(List<ExtendedDataEntity> directPurInEntities) {
        List<Long> billIds = new ArrayList<>(directPurInEntities.size());
        List<Long> entryIds = new ArrayList<>(64);
        Set<Long> orgIds = new HashSet<>(8);
        for (ExtendedDataEntity entity : directPurInEntities) {
            DynamicObject bill = entity.getDataEntity();
            billIds.add(bill.getLong("id"));
            // Orgs of the checked bills limit the later query of existing downstream rows.
            orgIds.add(bill.getLong(billModel.HEAD_ORG + ".id"));
            for (DynamicObject row : bill.getDynamicObjectCollection(billModel.ENTRY)) {
                entryIds.add(row.getLong("id"));
            }
        }
        Map<Long, String> result = new HashMap<>(8);
        // 本次校验的分录 -> 采购入库分录
        Map<Long, Long> purInRowMap = BOTPHelper.loadSourceRowIdsMap(entityName, billModel.ENTRY,
                billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), PURIN);
        // Rows without a purchase inbound source are absent from purInRowMap; if none have one, no
        // bill fails.
        if (purInRowMap.isEmpty()) {
            return result;
        }
        // Duplicates are removed, since several checked rows can point at the same inbound row.
        List<Long> purInEntryIds = new ArrayList<>(new HashSet<>(purInRowMap.values()));
        Map<Long, BigDecimal> purInQtyMap = new HashMap<>(64);
        // An inbound row the query does not return is later compared against zero.
        for (DynamicObject purRow : QueryServiceHelper.query(PURIN, "billentry.id id,billentry.baseqty baseqty",
                new QFilter[] {new QFilter("billentry.id", "in", purInEntryIds)})) {
            purInQtyMap.put(purRow.getLong("id"), purRow.getBigDecimal("baseqty"));
        }
        // 已有下游分录的数量，再加上本次校验的分录
        Map<Long, BigDecimal> billedQtyMap = new HashMap<>(64);
        // The checked rows' own ids are excluded so their saved values are not counted, and their
        // current values are added in the next loop instead.
        calculateAllPurBillQtyMap(billedQtyMap, purInEntryIds, orgIds, new HashSet<>(entryIds));
        for (ExtendedDataEntity entity : directPurInEntities) {
            for (DynamicObject row : entity.getDataEntity().getDynamicObjectCollection(billModel.ENTRY)) {
                Long purInEntryId = purInRowMap.get(row.getLong("id"));
                if (purInEntryId != null) {
                    // Quantities of checked rows on the same inbound row are added together, even
                    // across different bills.
                    billedQtyMap.merge(purInEntryId, row.getBigDecimal(billModel.E_BASEUNITQTY), BigDecimal::add);
                }
            }
        }
        for (ExtendedDataEntity entity : directPurInEntities) {
            DynamicObjectCollection rows = entity.getDataEntity().getDynamicObjectCollection(billModel.ENTRY);
            List<String> rowNos = new ArrayList<>(4);
            for (int i = 0; i < rows.size(); i++) {
                Long purInEntryId = purInRowMap.get(rows.get(i).getLong("id"));
                // If an inbound row has 10, other payables already hold 6 and the checked row has
                // 5, the total 11 exceeds 10 and the row fails; absolute values let negative
                // quantities be compared by size.
                if (purInEntryId != null && billedQtyMap.get(purInEntryId).abs()
                        .compareTo(purInQtyMap.getOrDefault(purInEntryId, BigDecimal.ZERO).abs()) > 0) {
                    // Row positions are 1-based within the bill's detail entry.
                    rowNos.add(String.valueOf(i + 1));
                }
            }
            if (!rowNos.isEmpty()) {
                // Failing positions are joined with "、" into one message for the bill.
                result.put(entity.getDataEntity().getLong("id"), String.format(ResManager.loadKDString(
                        "“明细”第%s行，基本数量超过上游采购入库单的基本数量。", "FinApQtyExcessValidator_0", "fi-arapcommon"),
                        String.join("、", rowNos)));
            }
        }
        return result;
    }

    /**
     * 采购入库分录已有的下游分录(本实体，不含needRemoveFinApEntryIds)基本数量，累加到calculatePurBillQtyMap
     */
    protected void calculateAllPurBillQtyMap(Map<Long, BigDecimal> calculatePurBillQtyMap, List<Long> purInEntryIds,
            Set<Long> orgIds, Set<Long> needRemoveFinApEntryIds) {
        // Maps each existing downstream row of this entity to the inbound row it came from.
        Map<Long, Long> targetToPurIn = new HashMap<>(64);
        BOTPHelper.loadAllTargetRowIdsMap(PURIN, "billentry", purInEntryIds.toArray(new Long[0]))
                .forEach((purInEntryId, targets) -> {
                    // Downstream rows of other entities are ignored.
                    for (Long targetId : targets.getOrDefault(entityName, Collections.emptySet())) {
                        if (!needRemoveFinApEntryIds.contains(targetId)) {
                            targetToPurIn.put(targetId, purInEntryId);
                        }
                    }
                });
        // With no other downstream rows the map is left as it is.
        if (targetToPurIn.isEmpty()) {
            return;
        }
        // Only rows whose bill org is among the checked bills' orgs are counted.
        QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
        filter.and(new QFilter(billModel.ENTRY_PK, "in", targetToPurIn.keySet()));
        for (Row row : QueryServiceHelper.queryDataSet("queryBill", entityName,
                billModel.ENTRY_PK + "," + billModel.ENTRY + "." + billModel.E_BASEUNITQTY + " qty",
                new QFilter[] {filter}, "")) {
            // Each downstream row's base quantity is added to its inbound row's running total.
            calculatePurBillQtyMap.merge(targetToPurIn.get(row.getLong(billModel.ENTRY_PK)), row.getBigDecimal("qty"),
                    BigDecimal::add);
        }
    }
}
