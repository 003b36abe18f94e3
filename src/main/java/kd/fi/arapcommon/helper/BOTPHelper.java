/*
 * Answers questions about bill-conversion links by calling BotpLinkServiceHelper.findLinks with a
 * predicate per query: source rows of target rows, all downstream rows, nearest upstream bills of
 * a given entity, and direct downstream bills. It also pushes one source bill through a named
 * conversion rule and checks whether a rule maps a target field. The two tracing methods walk the
 * link graph breadth-first, using a queue of entity and id pairs and a visited set.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BotpLinkServiceHelper;
import kd.bos.servicehelper.botp.BotpLinkServiceHelper.Link;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 单据转换(BOTP)关联关系查询：上下游单据、上下游分录行
 */
public class BOTPHelper {

    /**
     * 目标单分录行对应的源单分录行
     *
     * @return 目标分录id -> 源单(srcEntity)分录id
     */
    public static Map<Long, Long> loadSourceRowIdsMap(String entity, String entryKey, Long[] billIds,
            Long[] entryIds, String srcEntity) {
        Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
        Set<Long> rows = new HashSet<>(Arrays.asList(entryIds));
        Map<Long, Long> result = new HashMap<>(entryIds.length);
        // Entity names are compared without case. If one target row links to several source rows
        // of that entity, the last link returned overwrites the earlier ones.
        for (Link link : BotpLinkServiceHelper.findLinks(l -> l.tgtEntity.equalsIgnoreCase(entity)
                && l.srcEntity.equalsIgnoreCase(srcEntity) && bills.contains(l.tgtBillId)
                && rows.contains(l.tgtRowId))) {
            result.put(link.tgtRowId, link.srcRowId);
        }
        return result;
    }

    /**
     * 源单分录行的全部下游分录行(逐级向下)，按目标单据实体分组
     *
     * @return 源单分录id -> (目标实体 -> 目标分录id集合)
     */
    public static Map<Long, Map<String, Set<Long>>> loadAllTargetRowIdsMap(String srcEntity, String srcEntryKey,
            Long[] srcEntryIds) {
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>(srcEntryIds.length);
        for (Long srcEntryId : srcEntryIds) {
            Map<String, Set<Long>> targets = new HashMap<>(4);
            Set<Long> visited = new HashSet<>();
            // Breadth-first walk from one source row, where each queue node is {entity, rowId}.
            // Example: A row 1 → B row 2 → C row 3 yields {1: {B: {2}, C: {3}}}.
            Deque<Object[]> queue = new ArrayDeque<>();
            queue.add(new Object[] {srcEntity, srcEntryId});
            while (!queue.isEmpty()) {
                Object[] node = queue.poll();
                String entity = (String) node[0];
                long rowId = (Long) node[1];
                for (Link link : BotpLinkServiceHelper.findLinks(
                        l -> l.srcEntity.equalsIgnoreCase(entity) && l.srcRowId == rowId && l.tgtRowId != 0L)) {
                    // The visited set keeps a row from being queued twice, which also stops cycles
                    // in the link graph.
                    if (visited.add(link.tgtRowId)) {
                        targets.computeIfAbsent(link.tgtEntity, k -> new HashSet<>()).add(link.tgtRowId);
                        queue.add(new Object[] {link.tgtEntity, link.tgtRowId});
                    }
                }
            }
            // Source rows with no downstream links are left out of the result.
            if (!targets.isEmpty()) {
                result.put(srcEntryId, targets);
            }
        }
        return result;
    }

    /**
     * 单据最近的上游单据：逐级向上查找，每条路径上遇到的第一张upEntity单据
     *
     * @return 单据id -> 最近的上游upEntity单据id
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, String upEntity, Long[] billIds) {
        Map<Long, List<Long>> result = new HashMap<>(billIds.length);
        for (Long billId : billIds) {
            Set<Long> found = new LinkedHashSet<>();
            Set<String> visited = new HashSet<>();
            Deque<Object[]> queue = new ArrayDeque<>();
            queue.add(new Object[] {entity, billId});
            while (!queue.isEmpty()) {
                Object[] node = queue.poll();
                String tgtEntity = (String) node[0];
                long tgtBillId = (Long) node[1];
                for (Link link : BotpLinkServiceHelper.findLinks(
                        l -> l.tgtEntity.equalsIgnoreCase(tgtEntity) && l.tgtBillId == tgtBillId)) {
                    // Each source bill is keyed by entity name plus id and processed only once per
                    // starting bill.
                    if (!visited.add(link.srcEntity + link.srcBillId)) {
                        continue;
                    }
                    // A branch stops at the first bill of upEntity: that bill is recorded and
                    // nothing above it is followed. Bills of other entities are queued so the walk
                    // keeps climbing.
                    if (link.srcEntity.equalsIgnoreCase(upEntity)) {
                        found.add(link.srcBillId);
                    } else {
                        queue.add(new Object[] {link.srcEntity, link.srcBillId});
                    }
                }
            }
            if (!found.isEmpty()) {
                // The list keeps discovery order without duplicates. Bills with no such upstream
                // bill are left out.
                result.put(billId, new ArrayList<>(found));
            }
        }
        return result;
    }

    /**
     * 源单直接下推生成的目标单据(targetEntity或targetEntity2)；没有下游单据的源单不在结果中
     *
     * @return 源单id -> 直接下游单据id集合
     */
    public static Map<Long, Set<Long>> findDirtTargetBillIds(String srcEntity, Long[] srcBillIds,
            String targetEntity, String targetEntity2) {
        Set<Long> srcIds = new HashSet<>(Arrays.asList(srcBillIds));
        Map<Long, Set<Long>> result = new HashMap<>(srcBillIds.length);
        // Only one level of links is read, so grandchildren are not returned. A link to either
        // target entity matches.
        for (Link link : BotpLinkServiceHelper.findLinks(l -> l.srcEntity.equalsIgnoreCase(srcEntity)
                && srcIds.contains(l.srcBillId)
                && (l.tgtEntity.equalsIgnoreCase(targetEntity) || l.tgtEntity.equalsIgnoreCase(targetEntity2)))) {
            result.computeIfAbsent(link.srcBillId, k -> new HashSet<>()).add(link.tgtBillId);
        }
        return result;
    }

    /**
     * 按转换规则下推一张源单，返回生成的目标单(isSave为true时保存)
     */
    public static DynamicObject[] push(String srcEntity, String tgtEntity, String ruleId, DynamicObject srcBill,
            boolean isSave) {
        ConvertRuleElement rule = ConvertServiceHelper.loadRule(ruleId);
        // The rule must exist and run from srcEntity to tgtEntity exactly (case-sensitive).
        // Otherwise a KDBizException naming both entities and the rule id is thrown before
        // anything is pushed.
        if (rule == null || !srcEntity.equals(rule.getSourceEntityNumber()) || !tgtEntity.equals(rule.getTargetEntityNumber())) {
            throw new KDBizException(ResManager.loadKDString("没有%1$s到%2$s的转换规则%3$s。", "BOTPHelper_0",
                    "fi-arapcommon", srcEntity, tgtEntity, ruleId));
        }
        DynamicObject[] targets = ConvertServiceHelper.push(rule, new DynamicObject[] {srcBill}, OperateOption.create());
        if (isSave) {
            // Saving is optional; when isSave is false, the returned bills are not saved here.
            SaveServiceHelper.save(targets);
        }
        return targets;
    }

    /**
     * 转换规则是否映射了目标字段fieldKey；needSource为true时只算取源单字段的映射(不含固定值)
     */
    public static boolean ruleIsSetting(ConvertRuleElement rule, boolean needSource, String fieldKey) {
        for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
            // With needSource false, any mapping of the field counts, including one without a
            // source field. With needSource true, the source field key must be non-empty.
            if (fieldKey.equals(item.getTargetFieldKey())
                    && (!needSource || !StringUtils.isEmpty(item.getSourceFieldKey()))) {
                return true;
            }
        }
        return false;
    }
}
