/*
 * Compares core bill numbers first, then the mapped counterparty ids only when the scheme's map is
 * present; the scheme must be set through initParam before match.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.Map;

import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 核心单据匹配：核心单据编号相同(非空)；自动结算已建立往来户到主数据的映射时，往来户主数据也须相同
 */
public class CoreBillNoMatcher extends DefaultMatcher {

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst) {
        if (StringUtils.isEmpty(main.getCoreBillNo()) || !main.getCoreBillNo().equals(asst.getCoreBillNo())) {
            return false;
        }
        Map<Long, Long> masterIds = scheme.getAsstactIdToMasterIdMap();
        if (masterIds == null) {
            return true;
        }
        // An unmapped counterparty falls back to its own id, so two unmapped counterparties match
        // only when their ids are equal.
        long mainMasterId = masterIds.getOrDefault(main.getAsstActId(), main.getAsstActId());
        long asstMasterId = masterIds.getOrDefault(asst.getAsstActId(), asst.getAsstActId());
        return mainMasterId == asstMasterId;
    }
}
