/*
 * Reads the scheme's match field list, so initParam must run before match.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.Objects;

import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 方案匹配：结算方案的每个匹配字段，主辅方分录的值都相同时匹配
 */
public class SchemeMatcher extends DefaultMatcher {

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst) {
        // An empty field list matches every pair, and Objects.equals treats two null values as
        // equal.
        for (String field : scheme.getMatchFields()) {
            if (!Objects.equals(main.getMatchFieldValue(field), asst.getMatchFieldValue(field))) {
                return false;
            }
        }
        return true;
    }
}
