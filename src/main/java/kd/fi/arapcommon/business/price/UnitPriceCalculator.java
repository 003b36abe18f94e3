/*
 * Computes one entry's amount, tax and discount from quantity and unit price. Null inputs become
 * zero through nvl, which FXPriceLocalCalculator also imports. Call calculate before reading the
 * getters.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按数量、单价计算分录金额：金额=数量*单价-折扣额(+调整额)，税额=金额*税率%，按金额精度四舍五入。
 * 折扣方式PERCENT按折扣率%计折扣额，PERUNIT按每单位折扣额*数量，其他取传入的折扣额。
 */
public class UnitPriceCalculator {

    private final BigDecimal qty;
    private final BigDecimal unitPrice;
    private final BigDecimal taxRate;
    private final String discountMode;
    private final BigDecimal discountRate;
    private final int amtPrecision;
    private final BigDecimal adjustAmt;
    /**
     * Not final: it holds the passed discount until calculate replaces it with the computed,
     * rounded value, so getDiscountAmt before calculate returns the raw input.
     */
    private BigDecimal discountAmt;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal tax = BigDecimal.ZERO;

    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int amtPrecision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        this.qty = nvl(qty);
        this.unitPrice = nvl(unitPrice);
        this.taxRate = nvl(taxRate);
        this.discountMode = discountMode;
        this.discountRate = nvl(discountRate);
        this.amtPrecision = amtPrecision;
        this.adjustAmt = nvl(adjustAmt);
        this.discountAmt = nvl(discountAmt);
    }

    public void calculate() {
        BigDecimal gross = qty.multiply(unitPrice);
        // PERCENT example: qty 10, price 5 and rate 10 give gross 50 and discount 5.00; with tax
        // rate 13 the amount is 45.00 and the tax 5.85. PERUNIT with rate 0.5 gives 10 × 0.5 =
        // 5.00.
        if ("PERCENT".equals(discountMode)) {
            discountAmt = gross.multiply(discountRate).divide(BigDecimal.valueOf(100));
        } else if ("PERUNIT".equals(discountMode)) {
            discountAmt = qty.multiply(discountRate);
        }
        discountAmt = discountAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
        amount = gross.subtract(discountAmt).add(adjustAmt).setScale(amtPrecision, RoundingMode.HALF_UP);
        // Tax is computed from the already rounded amount, then rounded again to the same
        // precision.
        tax = amount.multiply(taxRate).divide(BigDecimal.valueOf(100)).setScale(amtPrecision, RoundingMode.HALF_UP);
    }

    static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getDiscountAmt() {
        return discountAmt;
    }
}
