/*
 * Distributes each credit-side entry's unsettled amount across the debit-side entries in
 * proportion to their payable amounts. It then emits one single-line settle record for each debit
 * entry left with a nonzero amount. Non-last debit entries get truncated proportional shares, and
 * the last takes the remainder, capped at its own payable amount. Any excess, or a remainder whose
 * sign differs, is pushed back onto earlier entries by writeBackBottomToTop. Both methods write
 * allocations into one map keyed by debit entry id, and every record is paired with the first
 * credit entry in asstList.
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
 * 新比例核销
 *
 */
public class ProportionNewSettleRecordBuilder extends AbstractSettleRecordBuilder {

    /**
     * Every credit entry's pass writes into entryIdToSettleAmt with put, so each entry id holds
     * the value from the latest pass. With two or more debit entries, a zero payable total makes
     * the division throw ArithmeticException.
     */
    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        List<SettleRecordVO> resultList = new ArrayList<>(64);
        BigDecimal mainPriceTaxTotalAmt = BigDecimal.ZERO;
        for (BillSettleVO main : mainList) {
            mainPriceTaxTotalAmt = mainPriceTaxTotalAmt.add(main.getEntryPayableAmt());
        }

        Map<Long, BigDecimal> entryIdToSettleAmt = new HashMap<>(mainList.size());
        for (BillSettleVO asst : asstList) {
            BigDecimal needSettleAmt = asst.getEntryUnSettleAmt();
            BigDecimal remainSettleAmt = needSettleAmt;
            int size = mainList.size();
            BigDecimal curSettleAmt;
            for (int i = 0; i < size; i ++) {
                BillSettleVO main = mainList.get(i);
                if (i == size - 1) {
                    BigDecimal entryPriceTaxAmt = main.getEntryPayableAmt();
                    //尾差中未能分配给最后一条借方分录的金额
                    BigDecimal endWriteBackedNoWriteBackAmt = BigDecimal.ZERO;
                    // Example: with 12 remaining against a payable amount of 10, the last entry is
                    // set to 10 and 2 goes back up the list. When the signs differ, nothing is
                    // stored for the last entry and the whole remainder goes back up. A zero
                    // remainder against a nonzero payable amount is therefore stored nowhere.
                    if (remainSettleAmt.signum() == entryPriceTaxAmt.signum()) {
                        if (remainSettleAmt.abs().compareTo(entryPriceTaxAmt.abs()) > 0) {
                            entryIdToSettleAmt.put(main.getEntryId(), entryPriceTaxAmt);
                            endWriteBackedNoWriteBackAmt = remainSettleAmt.subtract(entryPriceTaxAmt);
                        } else {
                            entryIdToSettleAmt.put(main.getEntryId(), remainSettleAmt);
                        }
                    } else {
                        endWriteBackedNoWriteBackAmt = remainSettleAmt;
                    }

                    if (endWriteBackedNoWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                        // 尾差未分配部分自下而上分配给前面的借方分录
                        writeBackBottomToTop(mainList, endWriteBackedNoWriteBackAmt, entryIdToSettleAmt);
                    }
                } else {
                    //单据行价税合计/同组所有单据体价税合计
                    BigDecimal entryPriceTaxAmt = main.getEntryPayableAmt();
                    // Both the proportion and the share are truncated toward zero, so the rounding
                    // leftovers stay in remainSettleAmt for the last debit entry.
                    BigDecimal proportion = entryPriceTaxAmt.divide(mainPriceTaxTotalAmt, 10, RoundingMode.DOWN);
                    curSettleAmt = needSettleAmt.multiply(proportion).setScale(main.getPrecision(), RoundingMode.DOWN);
                    entryIdToSettleAmt.put(main.getEntryId(), curSettleAmt);

                    //更新剩余待分配金额
                    remainSettleAmt = remainSettleAmt.subtract(curSettleAmt);
                }
            }
        }

        //构建核销记录
        for (BillSettleVO main : mainList){
            //取第一行
            BillSettleVO asst = asstList.get(0);
            // Null means the entry never received an allocation, for example a last entry whose
            // sign did not match. Such entries and zero allocations produce no record, and
            // asstList.get(0) throws when asstList is empty.
            BigDecimal curSettleAmt = entryIdToSettleAmt.get(main.getEntryId());
            if (curSettleAmt != null && curSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                SettleRecordVO result = buildSettleRecord(main, asst, curSettleAmt);
                resultList.add(result);
            }
        }

        return resultList;
    }

    /**
     * 尾差自下而上冲差
     *
     * @param mainList 借方单据分录列表
     * @param remainNoWriteBackAmt 尾差需核销金额
     * @param result 已分配核销金额
     */
    private void writeBackBottomToTop(List<BillSettleVO> mainList, BigDecimal remainNoWriteBackAmt,
                                      Map<Long, BigDecimal> result) {
        // Walks from the second-to-last entry upward and skips entries whose payable sign differs
        // from the remaining amount. An entry with no allocation takes the remainder up to its
        // payable amount; one with an allocation takes up to its payable amount minus that
        // allocation. Example: with 3 remaining, an entry with payable 30 holding 29 rises to 30,
        // leaving 2. The next entry up, with payable 100 holding 95, becomes 97 and the loop
        // stops. Anything still left after the first entry stays unassigned.
        for (int index = mainList.size() - 2; index >=0; index --) {
            BillSettleVO entry = mainList.get(index);
            long entryId = entry.getEntryId();
            //借方分录价税合计
            BigDecimal entryPriceTaxAmt = entry.getEntryPayableAmt();
            if (remainNoWriteBackAmt.signum() == entryPriceTaxAmt.signum()) {
                // 已经核销的金额
                BigDecimal beforeWriteBackAmt = result.get(entryId);
                if (beforeWriteBackAmt == null) {
                    //该分录尚未分配核销金额
                    if (remainNoWriteBackAmt.abs().compareTo(entryPriceTaxAmt.abs()) > 0) {
                        result.put(entryId, entryPriceTaxAmt);
                        //更新剩余未分配的尾差金额
                        remainNoWriteBackAmt = remainNoWriteBackAmt.subtract(entryPriceTaxAmt);
                    } else {
                        result.put(entryId, remainNoWriteBackAmt);
                        remainNoWriteBackAmt = BigDecimal.ZERO;
                    }
                } else {
                    //计算允许反冲核销金额
                    BigDecimal allowWriteBackAmt = entryPriceTaxAmt.subtract(beforeWriteBackAmt);
                    if (remainNoWriteBackAmt.abs().compareTo(allowWriteBackAmt.abs()) > 0) {
                        result.put(entryId, entryPriceTaxAmt);
                        //更新剩余未分配的尾差金额
                        remainNoWriteBackAmt = remainNoWriteBackAmt.subtract(allowWriteBackAmt);
                    } else {
                        result.put(entryId, beforeWriteBackAmt.add(remainNoWriteBackAmt));
                        remainNoWriteBackAmt = BigDecimal.ZERO;
                    }
                }
                if (remainNoWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
            }
        }
    }

    /**
     * The record total and its single entry line both carry curSettleAmt, set before the fill
     * calls.
     */
    private SettleRecordVO buildSettleRecord(BillSettleVO main, BillSettleVO asst, BigDecimal curSettleAmt) {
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
