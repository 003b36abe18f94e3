/*
 * Splits each credit-side entry's unsettled amount across all debit-side entries by each one's
 * share of the total payable amount. It emits one single-line settle record per credit–debit pair,
 * so the result holds credit count times debit count records, zero amounts included. The last
 * debit entry takes the rounding remainder, so each credit entry's shares add up exactly to its
 * unsettled amount.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 比例核销
 *
 */
public class ProportionSettleRecordBuilder extends AbstractSettleRecordBuilder {

    /**
     * Example: 100 unsettled over three debit entries with equal payable amounts gives proportion
     * 0.3333333333 and shares 33.33, 33.33 and 33.34 for the last. With two or more debit entries,
     * a zero payable total makes the division throw ArithmeticException.
     */
    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        List<SettleRecordVO> resultList = new ArrayList<>(64);
        BigDecimal mainPriceTaxTotalAmt = BigDecimal.ZERO;
        for (BillSettleVO main : mainList) {
            // 计算每个组下借方单据的价税合计总额
            mainPriceTaxTotalAmt = mainPriceTaxTotalAmt.add(main.getEntryPayableAmt());
        }

        for (BillSettleVO asst : asstList) {
            BigDecimal needSettleAmt = asst.getEntryUnSettleAmt();
            BigDecimal remainSettleAmt = needSettleAmt;
            int size = mainList.size();
            BigDecimal curSettleAmt;
            for (int i = 0; i < size; i ++) {
                BillSettleVO main = mainList.get(i);
                // 最后一条借方分录分配剩余的待核销金额做尾差
                if (i == size - 1) {
                    // The remainder is used as is, with no comparison against this entry's payable
                    // amount or sign.
                    curSettleAmt = remainSettleAmt;
                } else {
                    BigDecimal entryPriceTaxAmt = main.getEntryPayableAmt();
                    //比例=该借方分录价税合计/该组下全部借方单据的价税合计
                    BigDecimal proportion = entryPriceTaxAmt.divide(mainPriceTaxTotalAmt, 10, RoundingMode.HALF_UP);
                    //当前借方分录核销=需核销金额*比例
                    curSettleAmt = needSettleAmt.multiply(proportion).setScale(main.getPrecision(), RoundingMode.HALF_UP);
                    //更新剩余待核销金额
                    remainSettleAmt = remainSettleAmt.subtract(curSettleAmt);
                }

                SettleRecordVO result = buildSettleRecord(main, asst, curSettleAmt);
                resultList.add(result);
            }
        }

        return resultList;
    }

    /**
     * 构建核销记录
     *
     * @param main 借方单据
     * @param asst 贷方单据
     * @param curSettleAmt 当前借方分录的核销金额
     * @return 核销记录
     */
    private SettleRecordVO buildSettleRecord(BillSettleVO main, BillSettleVO asst, BigDecimal curSettleAmt) {
        // The record total and its single entry line both carry curSettleAmt, set before the fill
        // calls.
        SettleRecordVO result = new SettleRecordVO();
        result.setTotalSettleAmt(curSettleAmt);
        fillSettleRecord(result, main);

        SettleRecordEntryVO entry = new SettleRecordEntryVO();
        entry.setSettleAmt(curSettleAmt);
        fillSettleRecordEntry(entry, asst);

        result.getEntrys().add(entry);

        return result;
    }
}
