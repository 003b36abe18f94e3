/*
 * Converts one entry's foreign-currency tax, amount, discount and adjustment to local currency.
 * Build it with the raw values (nulls become zero), call calculate, then read the getters; before
 * calculate every getter returns zero. All conversions go through the static toLocal, which
 * ArApPlanAmtHelp also calls directly.
 */
package kd.fi.arapcommon.business.price;

import static kd.fi.arapcommon.business.price.UnitPriceCalculator.nvl;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 外币分录本位币计算：按汇率与报价方式把分录金额、税额、折扣额、调整额折算为本位币。
 * 报价方式"1"为间接汇率(除以汇率)，其他为直接汇率(乘以汇率)；结果按本位币精度四舍五入。
 * 含税时先折算价税合计，本位币金额=本位币价税合计-本位币税额；不含税时本位币价税合计=金额+税额。
 */
public class FXPriceLocalCalculator {

    private final boolean includeTax;
    private final BigDecimal tax;
    private final BigDecimal amount;
    private final BigDecimal discountAmt;
    private final BigDecimal exchangeRate;
    private final int basePrecision;
    private final BigDecimal adjustAmt;
    private final String quotation;

    private BigDecimal amountLocal = BigDecimal.ZERO;
    private BigDecimal taxLocal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
    private BigDecimal discountamountLocal = BigDecimal.ZERO;
    private BigDecimal adjustamtlocal = BigDecimal.ZERO;

    public FXPriceLocalCalculator(boolean includeTax, BigDecimal tax, BigDecimal amount, BigDecimal discountAmt,
            BigDecimal exchangeRate, int basePrecision, BigDecimal adjustAmt, String quotation) {
        this.includeTax = includeTax;
        this.tax = nvl(tax);
        this.amount = nvl(amount);
        this.discountAmt = nvl(discountAmt);
        this.exchangeRate = nvl(exchangeRate);
        this.basePrecision = basePrecision;
        this.adjustAmt = nvl(adjustAmt);
        this.quotation = quotation;
    }

    /**
     * Overload without an adjustment: it passes zero, so getAdjustamtlocal stays zero after
     * calculate.
     */
    public FXPriceLocalCalculator(boolean includeTax, BigDecimal tax, BigDecimal amount, BigDecimal discountAmt,
            BigDecimal exchangeRate, int basePrecision, String quotation) {
        this(includeTax, tax, amount, discountAmt, exchangeRate, basePrecision, BigDecimal.ZERO, quotation);
    }

    public void calculate() {
        taxLocal = toLocal(tax);
        // With tax included, the total is converted once and the amount is taken as the remainder,
        // so amount plus tax equals the converted total exactly. Example: quotation "1", rate 2,
        // precision 2, amount 100, tax 13 gives tax 6.50, total 113/2 = 56.50 and amount 50.00.
        if (includeTax) {
            priceTaxTotalLocal = toLocal(amount.add(tax));
            amountLocal = priceTaxTotalLocal.subtract(taxLocal);
        } else {
            // Without tax, the amount and the tax are each rounded and the total is their sum.
            // Example: rate 7, amount 10, tax 1.3 gives 70.00 + 9.10 = 79.10.
            amountLocal = toLocal(amount);
            priceTaxTotalLocal = amountLocal.add(taxLocal);
        }
        discountamountLocal = toLocal(discountAmt);
        adjustamtlocal = toLocal(adjustAmt);
    }

    private BigDecimal toLocal(BigDecimal value) {
        return toLocal(value, exchangeRate, basePrecision, quotation);
    }

    /** 原币折本位币：间接汇率("1"且汇率非0)除以汇率，否则乘以汇率 */
    public static BigDecimal toLocal(BigDecimal value, BigDecimal exchangeRate, int basePrecision, String quotation) {
        // A zero rate with quotation "1" falls through to the multiply branch instead of dividing
        // by zero, so the result is zero at the given precision.
        if ("1".equals(quotation) && exchangeRate.signum() != 0) {
            return value.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
        }
        return value.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public BigDecimal getDiscountamountLocal() {
        return discountamountLocal;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }
}
