/*
 * Chains the two calculators: it runs the wrapped UnitPriceCalculator, then feeds its tax, amount
 * and discount into a FXPriceLocalCalculator as a tax-exclusive entry.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * 先按单价计算分录金额，再按汇率折算本位币金额
 */
public class PriceLocalCalculator {

    private final UnitPriceCalculator calculator;
    private final BigDecimal exchangeRate;
    private final int basePrecision;
    private final String quotation;

    public PriceLocalCalculator(UnitPriceCalculator calculator, BigDecimal exchangeRate, int basePrecision,
            String quotation) {
        this.calculator = calculator;
        this.exchangeRate = exchangeRate;
        this.basePrecision = basePrecision;
        this.quotation = quotation;
    }

    public void calculate() {
        // Must run first, because the unit-price getters hold zero amount and tax until it does.
        calculator.calculate();
        FXPriceLocalCalculator local = new FXPriceLocalCalculator(false, calculator.getTax(), calculator.getAmount(),
                calculator.getDiscountAmt(), exchangeRate, basePrecision, quotation);
        local.calculate();
    }
}
