/*
 * Pairs each main entry with the still-open auxiliary entries that BotpMatcher finds related, and
 * settles them in list order.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.arapcommon.service.settle.match.service.BotpMatcher;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.service.settle.match.service.SettleMatcherParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 按分录关联关系(BOTP上下游)结算：主方分录只与其上下游的辅方分录结算，与方案的匹配标识无关
 */
public class EntryRelationSettleRecordBuilder extends AbstractSettleRecordBuilder {

    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        // A fresh matcher is made per doBuild, so its downstream cache lives for one build only.
        ISettleMatcher matcher = new BotpMatcher();
        matcher.initParam(new SettleMatcherParam(scheme));
        List<SettleRecordVO> resultList = new ArrayList<>(mainList.size());
        for (BillSettleVO main : mainList) {
            // Auxiliary entries emptied by earlier main entries are filtered out before matching,
            // which also saves BOTP lookups for them.
            List<BillSettleVO> linked = asstList.stream()
                    .filter(asst -> asst.getEntryUnSettleAmt().signum() != 0 && matcher.match(main, asst))
                    .collect(Collectors.toList());
            // 没有关联的辅方分录时不生成结算记录
            if (!linked.isEmpty()) {
                resultList.add(buildSettleRecord(main, linked));
            }
        }
        return resultList;
    }
}
