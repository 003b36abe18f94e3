/*
 * Fills the payment plan of a pushed payable or receivable bill. The two public methods differ
 * only in which header fields supply the total and the local total. Rows come from
 * FinPlanRowService when the plan is empty; then every row is rounded, converted, and copied into
 * its unsettled and unlocked amounts.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;

/**
 * 下推生成的财务应付/应收单的计划金额：没有计划行时按收付款条件生成，
 * 计划金额按币别精度取整并折算本位币，未结算、未锁定金额等于计划金额，最后一行取与单头合计的差额
 */
public class ArApPlanAmtHelp {

    public static void finApBillPlanAmtHelp(DynamicObject finApBill) {
        planAmt(finApBill, "pricetaxtotal", "pricetaxtotalbase");
    }

    public static void finArBillPlanAmtHelp(DynamicObject finArBill) {
        planAmt(finArBill, "recamount", "reclocalamt");
    }

    private static void planAmt(DynamicObject bill, String totalKey, String localTotalKey) {
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        // Rows are generated only for an empty plan. Existing rows are kept, and only their
        // amounts are recalculated.
        if (plans.isEmpty()) {
            for (PlanRow row : new FinPlanRowService().calculatePlanRows(bill)) {
                DynamicObject plan = plans.addNew();
                plan.set("planpricetax", row.getPlanAmt());
                plan.set("planduedate", row.getDueDate());
                plan.set("plansettletype", bill.get("settlementtype"));
            }
        }
        int precision = bill.getInt("currency.amtprecision");
        int basePrecision = bill.getInt("basecurrency.amtprecision");
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        String quotation = bill.getString("quotation");
        BigDecimal total = bill.getBigDecimal(totalKey);
        BigDecimal localTotal = bill.getBigDecimal(localTotalKey);
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal localSum = BigDecimal.ZERO;
        for (int i = 0; i < plans.size(); i++) {
            DynamicObject plan = plans.get(i);
            boolean last = i == plans.size() - 1;
            // The last row absorbs the rounding difference, so the rows add up to the header total
            // exactly. Example: a total of 100.00 split as 33.333, 33.333 and 33.334 at precision
            // 2 gives 33.33, 33.33 and 100 − 66.66 = 33.34.
            BigDecimal amt = last ? total.subtract(sum) : plan.getBigDecimal("planpricetax").setScale(precision, RoundingMode.HALF_UP);
            // The last row's local amount is likewise the remainder of the header local total. If
            // that total is zero, the row is converted on its own instead.
            BigDecimal localAmt = last && localTotal.signum() != 0 ? localTotal.subtract(localSum)
                    : FXPriceLocalCalculator.toLocal(amt, rate, basePrecision, quotation);
            sum = sum.add(amt);
            localSum = localSum.add(localAmt);
            plan.set("planpricetax", amt);
            plan.set("planpricetaxloc", localAmt);
            plan.set("unplansettleamt", amt);
            plan.set("unplansettlelocamt", localAmt);
            plan.set("unplanlockamt", amt);
        }
    }
}
