/*
 * Checks both directions of the BOTP chain and caches each source entry's downstream rows per
 * matcher instance, so repeated pairs query the helper only once.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 下游匹配：辅方分录是主方分录的BOTP下游(逐级)，或主方分录是辅方分录的下游时匹配
 */
public class BotpMatcher extends DefaultMatcher {

    // 实体+分录id -> (下游实体 -> 下游分录id)
    private final Map<String, Map<String, Set<Long>>> targetRowsCache = new HashMap<>(16);

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst) {
        return isDownstream(main, asst) || isDownstream(asst, main);
    }

    private boolean isDownstream(BillSettleVO src, BillSettleVO target) {
        // The key joins the entity name and the entry id; an entry with no downstream rows caches
        // an empty map, so it is not queried again.
        Map<String, Set<Long>> targets = targetRowsCache.computeIfAbsent(src.getBillEntity() + src.getEntryId(),
                key -> BOTPHelper.loadAllTargetRowIdsMap(src.getBillEntity(), null, new Long[] {src.getEntryId()})
                        .getOrDefault(src.getEntryId(), new HashMap<>(0)));
        Set<Long> rows = targets.get(target.getBillEntity().toLowerCase());
        return rows != null && rows.contains(target.getEntryId());
    }
}
