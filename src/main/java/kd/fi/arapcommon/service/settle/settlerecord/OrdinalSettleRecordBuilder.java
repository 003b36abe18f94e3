/*
 * Builds ordinary settle records by pairing each debit-side entry with every credit-side entry
 * that still has a nonzero unsettled amount and that the scheme's matcher accepts. Building each
 * record is handed to the inherited buildSettleRecord. For automatic settlement restricted to core
 * bills, it first queries supplier and customer master ids for all counterparties. It then stores
 * the resulting id-to-master-id map on the scheme before fetching the matcher from it. Debit
 * entries with no match produce no record, and nothing is removed from asstList, so one credit
 * entry can be matched by several debit entries.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.settle.MatchManager;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 普通核销
 *
 */
public class OrdinalSettleRecordBuilder extends AbstractSettleRecordBuilder {

    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList)
    {
        if ("auto".equals(settleType) && scheme.isOnlyByCoreBill()) {
            // 只按核心单据核销时，建立往来户id到主数据id的映射
            Map<Long, Long> asstactIdToMasterIdMap = buildMapForAsstactIdToMasterId(mainList, asstList);
            scheme.setAsstactIdToMasterIdMap(asstactIdToMasterIdMap);
        }

        List<SettleRecordVO> resultList = new ArrayList<>(64);
        ISettleMatcher matcher = MatchManager.getMatcher(scheme);

        List<BillSettleVO> matchAsstList = new ArrayList<>(asstList.size());
        for (BillSettleVO main : mainList) {
            // The list is reused for every debit entry and cleared here, so each record is built
            // only from the current debit entry's matches.
            matchAsstList.clear();

            // 遍历贷方分录，收集与当前借方分录匹配的分录
            for (BillSettleVO asst : asstList) {
                // 剔除待核销金额为0和不匹配的情况
                if(asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) != 0){
                    // 比较是否匹配规则，如果匹配的话：添加到待核销集合中
                    if (matcher.match(main, asst)) {
                        matchAsstList.add(asst);
                    }
                }
            }

            // 没有匹配的贷方分录时不生成核销记录
            if (matchAsstList.size() > 0) {
                SettleRecordVO result = super.buildSettleRecord(main, matchAsstList);
                resultList.add(result);
            }
        }

        return resultList;
    }

    /**
     * 汇总借贷方的供应商、客户id，查询其主数据id的映射
     * @param mainList
     * @param asstList
     * @return
     */
    private Map<Long, Long> buildMapForAsstactIdToMasterId(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        // Ids are gathered per type because each type is queried from its own entity;
        // counterparties of any other type never enter the map.
        Map<Long, Long> asstactIdToMasterIdMap = new HashMap<>(16);
        Set<Long> supplierIdSet = new HashSet<>(64);
        Set<Long> customerIdSet = new HashSet<>(64);
        for (BillSettleVO main : mainList) {
            if ("bd_supplier".equals(main.getAsstActType())) {
                supplierIdSet.add(main.getAsstActId());
            }
            if ("bd_customer".equals(main.getAsstActType())) {
                customerIdSet.add(main.getAsstActId());
            }
        }
        for (BillSettleVO asst : asstList) {
            if ("bd_supplier".equals(asst.getAsstActType())) {
                supplierIdSet.add(asst.getAsstActId());
            }
            if ("bd_customer".equals(asst.getAsstActType())) {
                customerIdSet.add(asst.getAsstActId());
            }
        }

        String selectField = "id,masterid";
        // Each query runs only when its id set is non-empty, so input with no supplier or customer
        // returns an empty map. An id present in both sets ends with the customer's master id,
        // since that putAll runs last.
        if (supplierIdSet.size() > 0) {
            DynamicObjectCollection supplierCollection =
                    QueryServiceHelper.query("bd_supplier",
                            selectField, new QFilter[]{new QFilter("id", "in", supplierIdSet)});
            asstactIdToMasterIdMap.putAll(supplierCollection.stream()
                    .collect(Collectors.toMap(e -> e.getLong("id"),
                            e -> e.getLong("masterid"))));
        }
        if (customerIdSet.size() > 0) {
            DynamicObjectCollection customerCollection =
                    QueryServiceHelper.query("bd_customer",
                            selectField, new QFilter[]{new QFilter("id", "in", customerIdSet)});
            asstactIdToMasterIdMap.putAll(customerCollection.stream()
                    .collect(Collectors.toMap(e -> e.getLong("id"),
                            e -> e.getLong("masterid"))));
        }
        return asstactIdToMasterIdMap;
    }
}
