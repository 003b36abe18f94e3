/*
 * Recomputes the allocation rows of a bill so that their amounts add up to a new bill total.
 * isNeedRecalculate decides whether the rows disagree with the total, executeCalculation uses each
 * row's current amount as its weight and writes the shares computed by allocate back in row order.
 * allocate rounds every share but the last, and the last row takes the remainder.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 金额分摊：单据分摊分录(allocationentry.allocationamt)按单据总金额重新分摊
 */
public class AllocationUtils {

    private static final String ENTRY = "allocationentry";
    private static final String AMT = "allocationamt";

    /** 有分摊分录且分摊金额合计不等于单据总金额时需要重新分摊 */
    public static boolean isNeedRecalculate(BigDecimal billTotalAmt, DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        BigDecimal sum = rows.stream().map(r -> r.getBigDecimal(AMT)).reduce(BigDecimal.ZERO, BigDecimal::add);
        // A bill with no allocation rows never needs recalculation, even if the total is non-zero.
        return !rows.isEmpty() && sum.compareTo(billTotalAmt) != 0;
    }

    /** 按各行原分摊金额的比例把单据总金额分摊到各行 */
    public static void executeCalculation(BigDecimal billTotalAmt, DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        List<BigDecimal> weights = new ArrayList<>(rows.size());
        rows.forEach(r -> weights.add(r.getBigDecimal(AMT)));
        // Shares come back in the same order as the rows, so row i gets share i.
        List<BigDecimal> shares = allocate(billTotalAmt, weights);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set(AMT, shares.get(i));
        }
    }

    /**
     * 按权重比例分摊金额，按金额的精度四舍五入，尾差计入最后一行；权重合计为0时平均分摊
     */
    public static List<BigDecimal> allocate(BigDecimal amount, List<BigDecimal> weights) {
        BigDecimal sum = weights.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        List<BigDecimal> shares = new ArrayList<>(weights.size());
        BigDecimal rest = amount;
        for (int i = 0; i < weights.size(); i++) {
            BigDecimal share = rest;
            if (i < weights.size() - 1) {
                // For 100.00 over weights 1, 1, 1 each ratio is 0.3333333333, giving 33.33 and
                // 33.33, and the last row gets 100.00 minus 66.66 = 33.34; a zero weight sum
                // splits equally the same way.
                BigDecimal ratio = sum.signum() == 0 ? BigDecimal.ONE.divide(BigDecimal.valueOf(weights.size()), 10, RoundingMode.HALF_UP)
                        : weights.get(i).divide(sum, 10, RoundingMode.HALF_UP);
                // Shares keep the scale of amount, so an amount of 100 with scale 0 gives
                // whole-number shares.
                share = amount.multiply(ratio).setScale(amount.scale(), RoundingMode.HALF_UP);
            }
            // rest holds what is still unallocated; the last row's share is that remainder, so
            // shares always sum to amount.
            rest = rest.subtract(share);
            shares.add(share);
        }
        return shares;
    }
}
