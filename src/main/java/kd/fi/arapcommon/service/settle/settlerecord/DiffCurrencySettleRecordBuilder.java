/*
 * Splits each credit-side entry's unsettled amount across the debit-side entries in proportion to
 * each debit entry's local-currency unsettled amount. It produces one settle record per debit
 * entry, with one entry line per credit entry. Local amounts come from getLocamtByQuotation, which
 * converts using the entry's quotation mode and exchange rate. Running totals of what has already
 * been allocated are kept per credit index in two maps, so the last debit entry takes the exact
 * remainder and each credit entry's amounts add up to its unsettled amount.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 多币核销
 *
 */
public class DiffCurrencySettleRecordBuilder extends AbstractSettleRecordBuilder
{
    /**
     * A debit entry's proportion is its local total, read back after fillSettleRecord, divided by
     * mainSumLocalAmt at 12 decimals. BigDecimal.divide throws ArithmeticException when that sum
     * is zero. Example: local amounts 300 and 100 give proportions 0.75 and 0.25. A credit entry
     * with 10.01 unsettled at precision 2 then gets 7.5075, rounded to 7.51, on the first record,
     * and 10.01 minus 7.51, i.e. 2.50, on the last.
     */
    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList)
    {
        // 所有借方单据分录对本位币的待核销金额的总和
        BigDecimal mainSumLocalAmt = BigDecimal.ZERO;
        for (BillSettleVO main : mainList)
        {
            // 计算该借方单据分录对应本位币的待核销金额
            BigDecimal mainEntryUnSettleAmt = getLocamtByQuotation(main.getQuotation(),
                    main.getEntryUnSettleAmt(), main.getExchangeRate(), main.getBasePrecision());
            mainSumLocalAmt = mainSumLocalAmt.add(mainEntryUnSettleAmt);
        }

        // 所有贷方单据分录对本位币的待核销金额的总和
        BigDecimal asstSumLocalAmt = BigDecimal.ZERO;
        for (BillSettleVO asst : asstList)
        {
            // 计算该贷方单据分录对应本位币的待核销金额
            BigDecimal asstEntryUnSettleAmt = getLocamtByQuotation(asst.getQuotation(),
                    asst.getEntryUnSettleAmt(), asst.getExchangeRate(), asst.getBasePrecision());
            asstSumLocalAmt = asstSumLocalAmt.add(asstEntryUnSettleAmt);
        }

        List<SettleRecordVO> resultList = new ArrayList<>(mainList.size());
        // One-based count of processed debit entries; it equals mainList.size() only on the last
        // debit entry, which takes remainders instead of proportional shares.
        int mainRows = 0;
        // Both maps are keyed by the credit entry's list index, so the same index must mean the
        // same credit entry on every debit pass.
        Map<Integer, BigDecimal> asstSettleAmtMap = new HashMap<>();
        Map<Integer, BigDecimal> asstSettleLocalAmtMap = new HashMap<>();
        for (BillSettleVO main : mainList) {
            mainRows ++;
            SettleRecordVO result = new SettleRecordVO();
            result.setSettleType(settleType);
            result.setTotalSettleAmt(main.getEntryUnSettleAmt());
            fillSettleRecord(result, main);

            // 借方分录待核销金额对应的本位币金额
            BigDecimal mainLocalSettleAmt = result.getLocalTotalSettleamt();
            // 分配比例=借方分录待核销金额对应的本位币金额/所有借方单据分录对本位币的待核销金额的总和
            BigDecimal proportion = mainLocalSettleAmt.divide(
                    mainSumLocalAmt, 12, RoundingMode.HALF_UP);
            for (int i = 0; i < asstList.size(); i++) {
                BillSettleVO asst = asstList.get(i);
                SettleRecordEntryVO entry = new SettleRecordEntryVO();

                // 需核销金额
                BigDecimal asstSettleAmt = asst.getEntryUnSettleAmt();
                // 需核销金额对应的本位币金额
                BigDecimal asstSettleLocalAmt = getLocamtByQuotation(asst.getQuotation(),
                        asstSettleAmt, asst.getExchangeRate(), asst.getBasePrecision());

                // 核销金额=需核销金额*分配比例
                if (mainRows != mainList.size()) {
                    // Rounding to the credit entry's own precision leaves small differences, which
                    // the last debit row absorbs through the accumulated totals.
                    BigDecimal asstAmt = asstSettleAmt.multiply(
                            proportion).setScale(asst.getPrecision(),RoundingMode.HALF_UP);
                    entry.setSettleAmt(asstAmt);
                    // 记录每个贷方分录已经分配的核销金额
                    if (asstSettleAmtMap.get(i) == null) {
                        asstSettleAmtMap.put(i, asstAmt);
                    } else {
                        asstSettleAmtMap.put(i, asstSettleAmtMap.get(i).add(asstAmt).setScale(
                                asst.getPrecision(),RoundingMode.HALF_UP));
                    }
                } else {
                    // 最后一条借方分录，核销的金额及本位币金额 = 对应贷方的总待核销金额-前面核销记录累计的金额
                    if (asstSettleAmtMap.get(i) == null) {
                        // A missing total here means no earlier debit row exists, i.e. there is
                        // only one debit entry, so it takes the whole amount.
                        entry.setSettleAmt(asstSettleAmt);
                    } else {
                        entry.setSettleAmt(asstSettleAmt.subtract(asstSettleAmtMap.get(i)));
                    }
                }

                // Runs after the settle amount is set; the local amount read back below is the one
                // on the entry after this call.
                fillSettleRecordEntry(entry, asst);

                // 核销金额对应本位币金额同上
                if (mainRows != mainList.size()) {
                    BigDecimal localSettleAmt = entry.getLocalSettleAmt();
                    entry.setLocalSettleAmt(localSettleAmt);
                    if (asstSettleLocalAmtMap.get(i) == null) {
                        asstSettleLocalAmtMap.put(i, localSettleAmt);
                    } else {
                        asstSettleLocalAmtMap.put(i, asstSettleLocalAmtMap.get(i).add(localSettleAmt).setScale(
                                asst.getBasePrecision(),RoundingMode.HALF_UP));
                    }
                } else {
                    if (asstSettleLocalAmtMap.get(i) == null) {
                        entry.setLocalSettleAmt(asstSettleLocalAmt);
                    } else {
                        entry.setLocalSettleAmt(asstSettleLocalAmt.subtract(asstSettleLocalAmtMap.get(i)));
                    }
                }

                result.getEntrys().add(entry);
            }
            resultList.add(result);
        }

        return resultList;
    }

    // 按报价方式将原币金额换算为本位币金额
    private static BigDecimal getLocamtByQuotation(String quotation, BigDecimal srcAmt,
                                            BigDecimal exchangeRate, int amtprecision) {

        // Quotation "1" divides by the rate and any other value multiplies, both rounded HALF_UP
        // to amtprecision. Example: at rate 6.5 and precision 2, quotation "1" turns 650 into
        // 100.00, and any other quotation turns 100 into 650.00.
        if("1".equals(quotation)){
            return srcAmt.divide(exchangeRate, amtprecision, RoundingMode.HALF_UP);
        }
        // 报价方式不是"1"时，本位币金额=原币金额*汇率
        return srcAmt.multiply(exchangeRate).setScale(amtprecision, RoundingMode.HALF_UP);
    }
}
