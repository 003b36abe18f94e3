/*
 * Compares field by field and stops at the first difference.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.Map;
import java.util.Objects;

import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * RPA方案匹配：主方分录携带的每个匹配字段值(由RPA结算写入)，辅方分录都有相同的值时匹配
 */
public class RPASchemeMatcher extends DefaultMatcher {

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst) {
        // Fields come from the main side only, so an empty map matches every auxiliary entry and
        // any extra auxiliary fields are ignored.
        for (Map.Entry<String, Object> field : main.getMatchFieldValues().entrySet()) {
            if (!Objects.equals(field.getValue(), asst.getMatchFieldValue(field.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
