/*
 * Writes settlement changes back to orders or contracts when bills of one kind settle with each
 * other. For each legal main bill entry it computes the settled amount after write-back minus the
 * amount recorded before. Non-zero changes are built into parameters and passed to callSCMC, with
 * state inherited from AbstractCallOrderConService.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 不带辅方参数的回写(同类单据互相结算)：主单每个分录本次结算金额的变化(回写后-回写前)整额回写
 */
public abstract class AbstractNoAsstParamService extends AbstractCallOrderConService {

    @Override
    protected void buildWriteBackParamAndCall(DynamicObject[] wbAfterBills) {
        List<Map<String, Object>> allWriteBackParams = new ArrayList<>(64);
        for (DynamicObject mainBill : wbAfterBills) {
            // Bills that fail isMainBillLegal add no parameters.
            if (!isMainBillLegal(mainBill)) {
                continue;
            }
            for (DynamicObject detailEntry : mainBill.getDynamicObjectCollection(entryName)) {
                // An entry missing from the before map counts as 0, so its whole settled amount is
                // the change.
                BigDecimal wbBeforeAmount = wbBeforeAmountMap.getOrDefault(detailEntry.getLong("id"), BigDecimal.ZERO);
                // Signed change, e.g. 100 before and 130 after gives 30, while 100 to 80 gives
                // -20.
                BigDecimal changedAmount = detailEntry.getBigDecimal(eSettleAmtName).subtract(wbBeforeAmount);
                if (changedAmount.signum() == 0) {
                    continue;
                }
                Map<String, Object> writeBackParam = orderConParamBuilder.buildParam(changedAmount, mainBill, detailEntry);
                // The builder may return an empty map; such entries are skipped.
                if (ObjectUtils.isEmpty(writeBackParam)) {
                    continue;
                }
                allWriteBackParams.add(writeBackParam);
                // callSCMC runs with false after each parameter is added and once with true after
                // all bills.
                callSCMC(allWriteBackParams, false);
            }
        }
        callSCMC(allWriteBackParams, true);
    }
}
