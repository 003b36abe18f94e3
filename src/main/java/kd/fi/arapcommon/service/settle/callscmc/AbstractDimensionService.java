/*
 * Splits the settled change of each main bill across auxiliary dimensions and sends one write-back
 * entry per row and dimension. Only the main business organization goes ahead. After the base
 * preparation, the subclass groups settle record entries by dimension, using the same keys as
 * settleRecordsMap. For each legal bill, getBillDimensionAmountMap first fixes each dimension's
 * share of the change, per row or for the whole bill. buildWriteBackParamAndCall then merges the
 * builder's row parameters with buildAsstParam's dimension parameters and batches them through
 * callSCMC. Shares follow the dimensions' settle amounts, are rounded to the currency precision,
 * and the last item takes the rounding remainder.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 按帮助维度分摊回写
 */
public abstract class AbstractDimensionService extends AbstractCallOrderConService {


    /**
     * Maps a main entry id or main bill id, keyed by the same rule as settleRecordsMap, to a
     * dimension key and then to that dimension's settle record entries. The per-dimension sums of
     * getSettleAmt are the weights used for splitting.
     */
    private Map<Long, Map<String, List<SettleRecordEntryVO>>> asstSameDimensionMap = new HashMap<>(64);


    /**
     * The subclass grouping runs only after the base maps are filled, so it can read them.
     */
    @Override
    protected void prepareParam(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills, DynamicObject[] wbBeforeBills) {
        super.prepareParam(settleRecords, wbAfterBills, wbBeforeBills);
        asstSameDimensionMap = prepareAsstSameDimensionParam();
    }

    /**
     * A bill outside the main organization never writes back, whatever its rows link to.
     */
    @Override
    protected boolean isGoNextStep(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills) {
        // 只有主业务组织才需要判断是否回写
        return isMain && super.isGoNextStep(settleRecords, wbAfterBills);
    }

    /**
     * 按主单或主单分录准备相同维度的结算记录分组
     *
     * @return
     */
    protected abstract Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam();

    /**
     * Receives the amount assigned to one dimension and that dimension's first settle record
     * entry. An empty result skips the dimension for that row.
     */
    protected abstract Map<String, Object> buildAsstParam(BigDecimal settleAmt, SettleRecordEntryVO asstSettleEntry);

    /**
     * Skips illegal bills, rows whose amount did not change and rows for which the builder returns
     * nothing. These are the same skips getBillDimensionAmountMap applies, so the row counter
     * index here lines up with needShareIndex.
     */
    @Override
    protected void buildWriteBackParamAndCall(DynamicObject[] wbAfterBills) {
        List<Map<String, Object>> allWriteBackParams = new ArrayList<>(64);

        // 遍历所有结算记录，通过现有信息构造回写入参
        for (DynamicObject mainBill : wbAfterBills) {
            // 判断主单据是否符合要求
            if (!isMainBillLegal(mainBill)) {
                continue;
            }

            // 收集当前单据的单据分录本次处理金额的维度分组情况
            Map<Long, Map<String, BigDecimal>> billDimensionAmountMap = getBillDimensionAmountMap(mainBill);
            if (ObjectUtils.isEmpty(billDimensionAmountMap)) {
                continue;
            }

            // 进行单据的回写处理
            DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
            int amtPrecision = mainBill.getInt("currency.amtprecision"); // 该币别的金额精度

            // Running total already assigned to each dimension by earlier rows of this bill.
            // Whole-bill mode uses it so that the last row gets the remainder.
            Map<String, BigDecimal> dimensionHasUseAmtMap = new HashMap<>(64);
            int index = 0;
            BigDecimal wbAfterAmount;
            BigDecimal wbBeforeAmount;
            for (DynamicObject detailEntry : detailEntries) {
                wbAfterAmount = detailEntry.getBigDecimal(eSettleAmtName);
                wbBeforeAmount = wbBeforeAmountMap.get(detailEntry.getLong("id"));
                // The signed change of this row's settle amount: the value after minus the value
                // before.
                BigDecimal beforeShareAmount = wbAfterAmount.subtract(wbBeforeAmount);

                // 分摊前金额为0则不用回写
                if (BigDecimal.ZERO.compareTo(beforeShareAmount) == 0) {
                    continue;
                }

                Map<String, Object> writeBackMainParam = orderConParamBuilder.buildParam(beforeShareAmount, mainBill, detailEntry);
                if (ObjectUtils.isEmpty(writeBackMainParam)) {
                    continue;
                }

                // 准备当前分录的全部帮助分组情况
                long key =
                        (1 == scheme.getSettleEntryParam()) ?
                                detailEntry.getLong("id") : mainBill.getLong("id");
                // Per-entry mode looks up the row's own grouping and amounts. Whole-bill mode uses
                // the bill's grouping for every row.
                Map<String, List<SettleRecordEntryVO>> sameDimensionMap = asstSameDimensionMap.get(key);
                Map<String, BigDecimal> dimensionAmountMap = billDimensionAmountMap.get(key);

                // Sum of all settle entries in the grouping, used as the denominator of each
                // dimension's proportion.
                BigDecimal entrySettleTotal = BigDecimal.ZERO;
                for (List<SettleRecordEntryVO> recordEntrys : sameDimensionMap.values()) {
                    for (SettleRecordEntryVO recordEntry : recordEntrys) {
                        entrySettleTotal = entrySettleTotal.add(recordEntry.getSettleAmt());
                    }
                }

                //分摊到的行数
                index += 1;
                // 每个帮助维度处理

                for (Map.Entry<String, List<SettleRecordEntryVO>> entrySet : sameDimensionMap.entrySet()) {
                    String dimension = entrySet.getKey();
                    List<SettleRecordEntryVO> asstSettleEntry = entrySet.getValue();

                    // Per-entry mode uses this precomputed value as is; whole-bill mode recomputes
                    // it below.
                    BigDecimal dimensionDisposeAmt = dimensionAmountMap.getOrDefault(dimension, BigDecimal.ZERO);

                    // 整单分摊时按比例拆到各分录，最后一个分摊的分录取剩余金额
                    if (1 != scheme.getSettleEntryParam()) {
                        // 求当前帮助维度全部的结算记录金额和
                        BigDecimal dimensionSumAmt = BigDecimal.ZERO;
                        for (SettleRecordEntryVO recordEntryVO : asstSettleEntry) {
                            dimensionSumAmt = dimensionSumAmt.add(recordEntryVO.getSettleAmt());
                        }
                        // 前面分录已经处理的该帮助维度金额
                        BigDecimal dimensionHasUseAmt = dimensionHasUseAmtMap.getOrDefault(dimension, BigDecimal.ZERO);
                        // index counts the rows that passed both skips, so reaching needShareIndex
                        // marks the last written row. That row takes the dimension's bill-level
                        // amount minus what earlier rows used. Example: rows change by 60 and 40,
                        // and dimensions A and B have settle sums 1 and 3, so the bill totals are
                        // A 25 and B 75. Row one gets A 60×0.25=15 and B 45; row two gets A
                        // 25−15=10 and B 75−45=30.
                        if (index == needShareIndex) {//最后一个分摊的分录
                            dimensionDisposeAmt = dimensionDisposeAmt.subtract(dimensionHasUseAmt);
                        } else {
                            // The proportion is kept to 10 decimals, applied to this row's change
                            // and rounded to the currency precision.
                            BigDecimal proportion = dimensionSumAmt.divide(entrySettleTotal, 10, RoundingMode.HALF_UP);
                            // 当前分录当前帮助维度金额处理金额处理
                            dimensionDisposeAmt = beforeShareAmount.multiply(proportion).setScale(amtPrecision, RoundingMode.HALF_UP);
                        }
                        dimensionHasUseAmt = dimensionHasUseAmt.add(dimensionDisposeAmt);
                        dimensionHasUseAmtMap.put(dimension, dimensionHasUseAmt);
                    }

                    Map<String, Object> finalWriteBackParam = new HashMap<>(64);

                    // Only the dimension's first settle entry is passed on; every entry in the
                    // group shares the same dimension key.
                    Map<String, Object> asstParam = buildAsstParam(dimensionDisposeAmt, asstSettleEntry.get(0));
                    if (ObjectUtils.isEmpty(asstParam)) {
                        continue;
                    }

                    // Dimension parameters are added after the row parameters, so on a shared key
                    // the dimension value wins.
                    finalWriteBackParam.putAll(writeBackMainParam);
                    finalWriteBackParam.putAll(asstParam);
                    allWriteBackParams.add(finalWriteBackParam);

                    // 开始调用回写服务
                    callSCMC(allWriteBackParams, false);
                }
            }
        }

        // 收尾调用回写服务
        callSCMC(allWriteBackParams, true);
    }

    /**
     * Number of rows with a nonzero change that are written back (the parameter builder returns
     * a non-empty map) in the current bill. getBillDimensionAmountMap resets and sets it for each
     * bill.
     */
    private int needShareIndex = 0;

    /**
     * Returns, per key, the part of the change assigned to each dimension. Keys are entry ids in
     * per-entry mode and the single bill id otherwise. For the whole-bill case it also sets
     * needShareIndex, which buildWriteBackParamAndCall reads right after this call.
     */
    private Map<Long, Map<String, BigDecimal>> getBillDimensionAmountMap(DynamicObject mainBill) {
        long billId = mainBill.getLong("id");
        int amtPrecision = mainBill.getInt("currency.amtprecision"); // 该币别的金额精度
        DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
        BigDecimal wbAfterAmount;
        BigDecimal wbBeforeAmount;
        Map<Long, Map<String, BigDecimal>> billDimensionAmountMap = new HashMap<>(64);

        // 分单据分录分摊的情况则需要计算分录下各维度的分摊金额
        if (1 == scheme.getSettleEntryParam()) {

            for (DynamicObject detailEntry : detailEntries) {
                long entryId = detailEntry.getLong("id");
                wbAfterAmount = detailEntry.getBigDecimal(eSettleAmtName);
                wbBeforeAmount = wbBeforeAmountMap.get(entryId);
                BigDecimal beforeShareAmount = wbAfterAmount.subtract(wbBeforeAmount);

                // 分摊前金额为0则不用回写
                if (BigDecimal.ZERO.compareTo(beforeShareAmount) == 0) {
                    continue;
                }
                // In per-entry mode the weights come from the row's own grouping.
                Map<String, List<SettleRecordEntryVO>> sameDimensionMap = asstSameDimensionMap.get(entryId);
                BigDecimal entrySettleTotal = BigDecimal.ZERO;
                for (List<SettleRecordEntryVO> recordEntrys : sameDimensionMap.values()) {
                    for (SettleRecordEntryVO recordEntry : recordEntrys) {
                        entrySettleTotal = entrySettleTotal.add(recordEntry.getSettleAmt());
                    }
                }
                Map<String, BigDecimal> dimensionAmountMap = new HashMap<>(32); // 各帮助维度分摊到的金额
                BigDecimal remainingAmt = beforeShareAmount;
                // times counts dimensions in map iteration order, and the last one gets what is
                // left, so the parts add up to the change. Example: a change of 10.00 at precision
                // 2, with three dimensions each summing 1, gives a proportion of 0.3333333333. The
                // first two dimensions get 3.33 each and the last gets 10.00−6.66=3.34.
                int times = 0;
                // 每个帮助维度处理
                for (Map.Entry<String, List<SettleRecordEntryVO>> entrySet : sameDimensionMap.entrySet()) {
                    times++;
                    BigDecimal sameDimensionAmt = BigDecimal.ZERO;
                    String dimension = entrySet.getKey();
                    List<SettleRecordEntryVO> recordEntryS = entrySet.getValue();

                    // 求当前帮助维度全部的结算记录金额和
                    BigDecimal dimensionSumAmt = BigDecimal.ZERO;
                    for (SettleRecordEntryVO recordEntryVO : recordEntryS) {
                        dimensionSumAmt = dimensionSumAmt.add(recordEntryVO.getSettleAmt());
                    }
                    // 最后一次处理，当前分录处理的金额取剩余金额

                    if (times == sameDimensionMap.size()) { // 最后一次
                        sameDimensionAmt = remainingAmt;
                    } else {
                        // 当前分录当前帮助维度金额处理金额处理
                        BigDecimal proportion = dimensionSumAmt.divide(entrySettleTotal, 10, RoundingMode.HALF_UP);
                        sameDimensionAmt = beforeShareAmount.multiply(proportion).setScale(amtPrecision, RoundingMode.HALF_UP);

                        remainingAmt = remainingAmt.subtract(sameDimensionAmt);
                    }

                    dimensionAmountMap.put(dimension, sameDimensionAmt);
                }

                billDimensionAmountMap.put(entryId, dimensionAmountMap);
            }
        } else {
            //求分摊金额
            BigDecimal totalShareAmount = BigDecimal.ZERO;
            // Reset for each bill, so the count covers only this bill's rows.
            needShareIndex = 0;
            for (DynamicObject detailEntry : detailEntries) {
                wbAfterAmount = detailEntry.getBigDecimal(eSettleAmtName);
                wbBeforeAmount = wbBeforeAmountMap.get(detailEntry.getLong("id"));
                BigDecimal beforeShareAmount = wbAfterAmount.subtract(wbBeforeAmount);

                // 分摊前金额为0则不用回写
                if (BigDecimal.ZERO.compareTo(beforeShareAmount) == 0) {
                    continue;
                }
                // 不回写的分录(构造的回写参数为空)不参与分摊
                if (ObjectUtils.isEmpty(orderConParamBuilder.buildParam(beforeShareAmount, mainBill, detailEntry))) {
                    continue;
                }
                // Sums the signed changes of all nonzero rows that are written back. This
                // bill-level total is what gets split by dimension.
                totalShareAmount = totalShareAmount.add(beforeShareAmount);
                //需要分摊的行数
                needShareIndex += 1;
            }
            // 不分摊情况的就是按整单分摊，需要使用总单据的维度
            Map<String, List<SettleRecordEntryVO>> sameDimensionMap = asstSameDimensionMap.get(billId);
            // The bill total is split with the bill-level grouping in the same way as a single
            // row. For example, a total of 100 with dimension sums 1 and 3 gives 25, and 75 as the
            // remainder.
            BigDecimal entrySettleTotal = BigDecimal.ZERO;
            for (List<SettleRecordEntryVO> recordEntrys : sameDimensionMap.values()) {
                for (SettleRecordEntryVO recordEntry : recordEntrys) {
                    entrySettleTotal = entrySettleTotal.add(recordEntry.getSettleAmt());
                }
            }
            Map<String, BigDecimal> dimensionAmountMap = new HashMap<>(32); // 各帮助维度分摊到的金额
            BigDecimal remainingAmt = totalShareAmount;
            int times = 0;
            // 每个帮助维度处理
            for (Map.Entry<String, List<SettleRecordEntryVO>> entrySet : sameDimensionMap.entrySet()) {
                times++;
                BigDecimal sameDimensionAmt = BigDecimal.ZERO;
                String dimension = entrySet.getKey();
                List<SettleRecordEntryVO> recordEntryS = entrySet.getValue();

                // 求当前帮助维度全部的结算记录金额和
                BigDecimal dimensionSumAmt = BigDecimal.ZERO;
                for (SettleRecordEntryVO recordEntryVO : recordEntryS) {
                    dimensionSumAmt = dimensionSumAmt.add(recordEntryVO.getSettleAmt());
                }
                // 最后一次处理，当前维度处理的金额取剩余金额

                if (times == sameDimensionMap.size()) { // 最后一次
                    sameDimensionAmt = remainingAmt;
                } else {
                    // 当前帮助维度金额处理金额处理
                    BigDecimal proportion = dimensionSumAmt.divide(entrySettleTotal, 10, RoundingMode.HALF_UP);
                    sameDimensionAmt = totalShareAmount.multiply(proportion).setScale(amtPrecision, RoundingMode.HALF_UP);

                    remainingAmt = remainingAmt.subtract(sameDimensionAmt);
                }

                dimensionAmountMap.put(dimension, sameDimensionAmt);
            }

            // Only the bill id is stored as a key in this mode, which is the key
            // buildWriteBackParamAndCall uses for every row of the bill.
            billDimensionAmountMap.put(billId, dimensionAmountMap);

        }

        return billDimensionAmountMap;
    }

}
