/*
 * Checks the zero-id wildcard first, then requires both the counterparty id and its type to agree.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.Objects;

import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 收款认领匹配：收款只与认领往来户(类型与id)相同的单据结算；未指定往来户(id为0)的一方不限
 */
public class RecepitClaimMatcher extends DefaultMatcher {

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst) {
        if (main.getAsstActId() == 0L || asst.getAsstActId() == 0L) {
            return true;
        }
        // The type is compared with Objects.equals, so two null types count as equal.
        return main.getAsstActId() == asst.getAsstActId()
                && Objects.equals(main.getAsstActType(), asst.getAsstActType());
    }
}
