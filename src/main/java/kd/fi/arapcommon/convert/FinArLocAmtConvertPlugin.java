/*
 * Fills in converted receivable bills after a push conversion. For each target bill it sets
 * default header data and spreads a pushed adjustment total over the entries when one is given. It
 * then computes local-currency amounts per entry and on the header, fills unit and base-quantity
 * fields, and builds the payment plan rows. afterConvert drives the whole pass: totalAdjustAmt
 * rewrites one entry's amounts before that entry's local amounts are computed, and the plan
 * methods run only after the header totals they read are set. The isSingle field turns on the
 * adjustment path for the whole batch, the split schemes are loaded once and shared, and book
 * dates are set on all processed bills in one final call.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 财务应收单转换插件
 *
 */
public class FinArLocAmtConvertPlugin extends AbstractConvertPlugIn {

    /**
     * 是否传入了调整总金额变量
     */
    protected boolean isSingle = false;

    /**
     * 初始化变量
     *
     * @param e
     */
    @Override
    public void initVariable(InitVariableEventArgs e) {
        // Runs before any conversion; it throws a business exception when the rule is set to
        // auto-save and its id equals the one fixed id checked here, so that rule can only be
        // pushed without saving.
        boolean autoSave = this.getRule().isAutoSave();
        String ruleId = this.getRule().getId();
        if (autoSave && "516550166468103168".equals(ruleId)) {
            throw new KDBizException(ResManager.loadKDString("财务应收单冲销的转换规则不允许打开下推并保存。如果源单物料行分录的大小超过平台限制的20000行分录,请参考社区文档采用后台冲销的方式处理:" +
                    "https://community.example/knowledge/article?id=1000", "FinArSaveOp_5", "fi-ar-opplugin"));
        }
    }

    /**
     * 转换后事件处理
     *
     * @param e 事件参数
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // totalAdjustAmt reads the same variables again through getOption.
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // Only the presence of the adjustment total turns on the adjustment path. The field then
        // stays true for the rest of this call, and adjusttotaltaxamt is later parsed with new
        // BigDecimal, which throws if that variable is absent or not a number.
        if (variables.get("adjusttotalamt") != null) {
            isSingle = true;
        }
        // 取源单主类型
        BillEntityType srcMainType = this.getSrcMainType();
        String srcMainTypeName = srcMainType.getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only target bills of the ar_finarbill entity are processed; finArBills gathers those
        // that pass the org check so their book dates can be set together at the end.
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ar_finarbill");
        Set<DynamicObject> finArBills = new HashSet<>(entities.length);
        // 获取计划行计算服务
        FinPlanRowService planRowService = new FinPlanRowService();
        // 拆分方案数据
        DynamicObject[] needMatchSplitSchemes = new DynamicObject[0];
        boolean isNeedLoadSplitScheme = true;

        // 源单分录数据，按源单id分组
        Map<Long, List<DynamicObject>> billGroupedEntry = new HashMap<>(8);
        // Source entry unlock amounts are fetched in one query for all bills at once, and only for
        // bills pushed from another ar_finarbill with the bill type number checked below. Other
        // bills find no source rows and fall back to their own price-tax totals.
        if (isSingle) {
            Set<Long> srcBillIds = new HashSet<>(10);
            for (ExtendedDataEntity entity : entities) {
                DynamicObject finArBill = entity.getDataEntity();
                String srcBillType = finArBill.getString("sourcebilltype");
                String billTypeNum = finArBill.getString("billtype.number");
                if ("ar_finarbill".equals(srcBillType) && "arfin_borrowar_BT_S".equals(billTypeNum)) {
                    srcBillIds.add(finArBill.getLong("sourcebillid"));
                }
            }
            if (srcBillIds.size() > 0) {
                DynamicObjectCollection srcArBills = QueryServiceHelper.query("ar_finarbill", "id,entry.e_unlockamt,entry.id", new QFilter[]{
                        new QFilter("id", "in", srcBillIds)});
                // The query returns one row per source entry, so grouping by bill id gives each
                // source bill its list of entry rows; these are regrouped by entry id per bill
                // further down.
                billGroupedEntry = srcArBills.stream().collect(Collectors.groupingBy(row -> row.getLong("id")));
            }
        }

        for (ExtendedDataEntity entity : entities) {
            DynamicObject finArBill = entity.getDataEntity();
            // 从前端传入的调整类型变量
            String adjustType = finArBill.getString("adjusttype");
            // The adjust type variable is copied only when the bill has none; if the variable
            // itself is absent, null is set.
            if (StringUtils.isEmpty(adjustType)) {
                finArBill.set("adjusttype", variables.get("adjusttype"));
            }

            DynamicObject org = finArBill.getDynamicObject("org");
            // Bills without an org are skipped entirely: they get no local amounts, no plan rows
            // and no book date.
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            // Schemes are loaded for the org of the first bill that has one, then reused for every
            // later bill in the batch, whatever its org.
            if (isNeedLoadSplitScheme) {
                // 加载可用的拆分方案
                needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(
                        "ar_finarbill", org.getLong("id"));
                isNeedLoadSplitScheme = false;
            }
            // 校验汇率
            InitConvertHelper.checkExRate(this.getRule(),finArBill);
            // 初始化转换后单据的默认信息
            new InitConvertHelper(org, "ar_init", finArBill, srcMainTypeName);
            // 获取本位币精度
            DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
            // The base currency's amount precision is the scale for every local amount computed
            // here and for the local plan amounts later.
            int baseprecision = bascur.getInt("amtprecision");

            // Header local totals are summed from the per-entry calculator results, so the header
            // equals the sum over the entries processed in the loop below, with no separate
            // rounding.
            BigDecimal localamt = BigDecimal.ZERO;
            BigDecimal taxlocamt = BigDecimal.ZERO;
            BigDecimal reclocalamt = BigDecimal.ZERO;
            // 计算单据上调整金额本位币
            BigDecimal adjustamtlocal = BigDecimal.ZERO;

            // 推送传递的总金额和总税额
            BigDecimal totalAdjusAmt = BigDecimal.ZERO;
            // These running source-currency totals serve two uses: totalAdjustAmt treats them as
            // the sums already given to earlier rows, and the header amount, tax and recamount are
            // set from them when adjusttype is passed.
            BigDecimal totalAdjusTaxAmt = BigDecimal.ZERO;
            BigDecimal totalAdjusPriceTaxAmt = BigDecimal.ZERO;

            DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");
            boolean includeTax = finArBill.getBoolean("isincludetax");
            DynamicObject currency = finArBill.getDynamicObject("currency");
            DynamicObject basecurrency = finArBill.getDynamicObject("basecurrency");
            Date exratedate = finArBill.getDate("exratedate");
            String quotation = finArBill.getString("quotation");
            BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
            // With a zero rate and quotation 1, updateFinBillPlanEntity would divide by the rate.
            // Switching to 0 makes it multiply instead, which gives zero local plan amounts rather
            // than an ArithmeticException; the calculator also receives the switched value.
            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
                // 当汇率为0时 按直接汇率计算
                quotation = "0";
            }

            //源单分录的汇总的解锁金额
            BigDecimal sumEntryPriceTax = BigDecimal.ZERO;
            // Decides whether each entry's share of the adjustment is weighted by its source
            // entry's unlock amount or by its own e_recamount.
            boolean isByUnlockAmt = false;
            //源单单据分录数据
            Map<Long, List<DynamicObject>> srcEntryMap = new HashMap<>(8);
            if (isSingle) {
                DataEntityPropertyCollection finPros = entity.getDataEntity().getDataEntityType().getProperties();
                // 单据头字段直接赋值，调整相关字段及非单据头字段留给分录处理
                Map<String, String> entryExtMap = new HashMap<>(8);
                // Variables that name a header property and are not adjustment or currency keys
                // are written to the header. All others are kept for the entries, and each entry
                // takes a value only if its own type has that property.
                for (Map.Entry<String, String> entry : variables.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (finPros.get(key) != null && !adjustStandPros().contains(key)) {
                        entity.setValue(key, value);
                    } else {
                        entryExtMap.put(key, value);
                    }
                }
                for (DynamicObject entry : entries) {
                    if (entryExtMap != null && entryExtMap.size() > 0) {
                        DataEntityPropertyCollection finEntryPros = entry.getDataEntityType().getProperties();
                        for (Map.Entry<String, String> mapEntry : entryExtMap.entrySet()) {
                            String key = mapEntry.getKey();
                            String value = mapEntry.getValue();
                            if (finEntryPros.get(key) != null) {
                                entry.set(key, value);
                            }
                        }
                    }
                }
                // 排除 e_ispresent 为真的分录
                entries = entries.stream().filter(t -> !t.getBoolean("e_ispresent")).collect(Collectors.toCollection(DynamicObjectCollection::new));

                //处理金额字段取源单
                Long srcId = finArBill.getLong("sourcebillid");
                // Bills not fetched above get an empty list here, which leaves srcSumUnLock at
                // zero and forces weighting by e_recamount.
                List<DynamicObject> srcArEntrys = billGroupedEntry.getOrDefault(srcId, new ArrayList<>(0));
                // 汇总源单分录中大于0的解锁金额
                BigDecimal srcSumUnLock = BigDecimal.ZERO;
                for (DynamicObject srcEntry : srcArEntrys) {
                    BigDecimal srcUnlockAmt = srcEntry.getBigDecimal("entry.e_unlockamt");
                    // Only positive unlock amounts count toward the total.
                    if(srcUnlockAmt.compareTo(BigDecimal.ZERO) > 0){
                        srcSumUnLock = srcSumUnLock.add(srcUnlockAmt);
                    }
                }
                // Both variables must parse as numbers; their sum is the price-tax total to spread
                // over the entries.
                BigDecimal adjustTotalAmt = new BigDecimal(variables.get("adjusttotalamt"));
                BigDecimal adjustTotalTaxAmt = new BigDecimal(variables.get("adjusttotaltaxamt"));
                BigDecimal adjustPriceTaxAmt = adjustTotalAmt.add(adjustTotalTaxAmt);


                // 调整总金额为负且不超过源单解锁金额时，按解锁金额分摊
                if(adjustPriceTaxAmt.compareTo(BigDecimal.ZERO) < 0 && adjustPriceTaxAmt.abs().compareTo(srcSumUnLock.abs()) <= 0 && srcSumUnLock.compareTo(BigDecimal.ZERO) > 0){
                    sumEntryPriceTax = srcSumUnLock;
                    isByUnlockAmt = true;
                }else{
                    // 否则按分录价税合计汇总
                    sumEntryPriceTax = entries.stream().map((t) -> t.getBigDecimal("e_recamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }

                // 源单分录按分录id分组
                srcEntryMap = srcArEntrys.stream().collect(Collectors.groupingBy(row -> row.getLong("entry.id")));
            }

            // In the adjustment path each entry's amount, tax and price-tax total are rewritten
            // first, so everything below reads the adjusted values.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);

                if(isSingle){
                    Long srcEntryId = entry.getLong("e_srcentryid");
                    // Entries with no matching source entry, or matching more than one row, are
                    // weighted by their own e_recamount.
                    List<DynamicObject> srcEntry = srcEntryMap.get(srcEntryId);

                    // 按解锁金额分摊时取源单分录的解锁金额，否则取本分录价税合计
                    BigDecimal srcEntryUnlock = isByUnlockAmt && srcEntry != null && srcEntry.size() == 1 ? srcEntry.get(0).getBigDecimal("entry.e_unlockamt") : entry.getBigDecimal("e_recamount");
                    // 调整总金额处理: 最后一行冲减金额=合计调整金额-前面分录合计调整金额的汇总
                    if (variables.get("adjusttotalamt") != null && i != (entries.size() - 1)){
                        // Rows before the last get a proportional share. The running totals passed
                        // in cover only the rows already processed, because they are added to
                        // after this call.
                        totalAdjustAmt(entry, finArBill, false, totalAdjusAmt, totalAdjusPriceTaxAmt, sumEntryPriceTax, srcEntryUnlock);
                    } else if(variables.get("adjusttotalamt") != null) {
                        // The last row takes the remainder, so the entries add up exactly to the
                        // pushed totals. Continuing the example, row one gets 0.25 of -100 and
                        // -113, which is an amount of -25.00 and a price-tax total of -28.25. The
                        // last row gets -100 - (-25) = -75 and -113 - (-28.25) = -84.75, so its
                        // tax is -9.75.
                        totalAdjustAmt(entry, finArBill, true, totalAdjusAmt, totalAdjusPriceTaxAmt, sumEntryPriceTax, srcEntryUnlock);
                    }
                }


                // 税额（源币）
                BigDecimal e_tax = entry.getBigDecimal("e_tax");
                // 价税合计（源币）
                BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_recamount");
                // 金额 （源币）
                BigDecimal e_amount = entry.getBigDecimal("e_amount");
                // 累计金额、税额、价税合计（源币）
                totalAdjusAmt = totalAdjusAmt.add(e_amount);
                totalAdjusTaxAmt = totalAdjusTaxAmt.add(e_tax);
                // This price-tax running total is used only by totalAdjustAmt; the header
                // recamount is computed as amount plus tax instead.
                totalAdjusPriceTaxAmt = totalAdjusPriceTaxAmt.add(e_pricetaxtotal);
                // 折扣金额（源币）
                BigDecimal discountamount = entry.getBigDecimal("e_discountamount");
                //源币调整金额
                BigDecimal adjustamt = entry.getBigDecimal("e_adjustamount");

                // 计算
                FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(
                        includeTax,
                        e_tax,
                        e_amount,
                        discountamount,
                        exchangeRate,
                        baseprecision,
                        quotation);
                // Local amounts are read from the calculator only after calculate has run, using
                // the bill's rate, the base precision and the possibly switched quotation.
                calculator.calculate();
                //金额（本币）
                BigDecimal e_amountbase = calculator.getAmountLocal();
                // 税额（本币）
                BigDecimal e_taxlocamt = calculator.getTaxLocal();
                // 价税合计（本币）
                BigDecimal e_pricetaxtotalbase = calculator.getPriceTaxTotalLocal();
                // 折扣金额（本币）
                BigDecimal discountamountLocal = calculator.getDiscountamountLocal();
                // 调整金额（本币）
                BigDecimal e_adjustlocalamt = calculator.getAdjustamtlocal();

                localamt = localamt.add(e_amountbase);
                taxlocamt = taxlocamt.add(e_taxlocamt);
                reclocalamt = reclocalamt.add(e_pricetaxtotalbase);
                adjustamtlocal = adjustamtlocal.add(e_adjustlocalamt);
                // Unsettled and uninvoiced local amounts start out equal to the local price-tax
                // total.
                entry.set("e_discountlocalamt",discountamountLocal);
                entry.set("e_localamt", e_amountbase);
                entry.set("e_taxlocalamt", e_taxlocamt);
                entry.set("e_reclocalamt", e_pricetaxtotalbase);
                entry.set("e_unsettlelocalamt", e_pricetaxtotalbase);

                entry.set("e_adjustlocalamt", e_adjustlocalamt);
                entry.set("e_uninvoicedlocalamt", e_pricetaxtotalbase);
                // When an adjust type is passed, the open source-currency balances (unlock,
                // unsettled, uninvoiced, unverified, unconfirmed) are reset to the entry's current
                // amounts. Unverified and unconfirmed use the amount without tax.
                if (variables.containsKey("adjusttype")) {
                    entry.set("e_unlockamt", e_pricetaxtotal);
                    entry.set("e_unsettleamt", e_pricetaxtotal);
                    entry.set("e_uninvoicedamt", e_pricetaxtotal);
                    entry.set("e_unverifyamt", e_amount);
                    entry.set("e_reclocalamt", e_pricetaxtotalbase);
                    entry.set("e_unsettlelocalamt", e_pricetaxtotalbase);
                    entry.set("e_unconfirmamt", e_amount);
                }

                // 处理基本单位、单位换算率及基本单位数量
                BigDecimal quantity = entry.getBigDecimal("e_quantity");
                // A missing quantity is treated as zero when computing the base quantity.
                if (quantity == null) {
                    quantity = BigDecimal.ZERO;
                }
                BigDecimal convertRate = entry.getBigDecimal("e_unitcoefficient");

                DynamicObject material = entry.getDynamicObject("e_material");
                DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = null;
                // With a material, its base unit is written to the entry and is used as the unit
                // when the entry has none. Without a material, baseUnit stays null and a missing
                // rate falls back to 1.
                if (!ObjectUtils.isEmpty(material)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    entry.set("e_baseunit", baseUnit);

                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }
                    // 如果【单位换算率】字段为空，根据物料、计量单位和基本单位获取换算率, 默认为1
                    if (convertRate == null || convertRate.compareTo(BigDecimal.ZERO) == 0) {
                        // The rate is looked up only when the entry's own rate is missing or zero,
                        // and it defaults to 1 if the lookup returns null.
                        convertRate = UnitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                        convertRate = convertRate == null ? BigDecimal.ONE : convertRate;
                    }
                } else {
                    if (convertRate == null || convertRate.compareTo(BigDecimal.ZERO) == 0) {
                        convertRate = BigDecimal.ONE;
                    }
                }

                // The coefficient and base quantities are filled only when empty, so values
                // carried over from the source are kept. Both base quantities use the same rate
                // and base unit.
                if (EmptyUtils.isEmpty(entry.getBigDecimal("e_unitcoefficient"))) {
                    entry.set("e_unitcoefficient", convertRate);
                }
                if (EmptyUtils.isEmpty(entry.getBigDecimal("e_baseunitqty"))) {
                    entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, convertRate, baseUnit));
                }
                if (EmptyUtils.isEmpty(entry.getBigDecimal("e_unverifybaseqty"))) {
                    entry.set("e_unverifybaseqty", UnitConvertHelper.getBaseunitqty(entry.getBigDecimal("e_unverifyqty"), convertRate, baseUnit));
                }
            }

            // Unsettled and uninvoiced local header amounts are set equal to the local price-tax
            // total.
            finArBill.set("reclocalamt", reclocalamt);
            finArBill.set("localamt", localamt);
            finArBill.set("taxlocamt", taxlocamt);
            finArBill.set("unsettlelocalamt", reclocalamt);

            finArBill.set("adjustlocalamt", adjustamtlocal);
            finArBill.set("uninvoicedlocalamt", reclocalamt);

            // Example: adjusted entries with amounts of -25 and -75 and taxes of -3.25 and -9.75
            // give an amount of -100, tax of -13 and recamount of -113. unverifyamount takes the
            // amount without tax.
            if (variables.containsKey("adjusttype")) {
                finArBill.set("amount", totalAdjusAmt);
                finArBill.set("tax", totalAdjusTaxAmt);
                BigDecimal priceTaxtotal = totalAdjusAmt.add(totalAdjusTaxAmt);
                finArBill.set("recamount", priceTaxtotal);

                finArBill.set("uninvoicedamt", priceTaxtotal);
                finArBill.set("unsettleamount", priceTaxtotal);
                finArBill.set("unverifyamount", totalAdjusAmt);
            }
            // In the adjustment path, plan rows come from a matched split scheme. With no match,
            // the plan row service rebuilds them at the document currency's precision.
            if(isSingle){
                // 匹配拆分规则
                DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finArBill, needMatchSplitSchemes);
                if (matchSplitScheme != null) {
                    finArBill.set("splitscheme", matchSplitScheme);
                    // 按拆分规则生成拆分款
                    PlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
                } else {
                    // 无拆分方案时按计划行服务生成计划行
                    int precision = finArBill.getInt("currency.amtprecision");
                    List<PlanRow> planList = planRowService.calculatePlanRows(finArBill);
                    updateFinBillPlanEntity(planList, finArBill, baseprecision, precision, quotation);
                }
            } else {
                // Outside the adjustment path, if no scheme matches, the existing plan rows keep
                // their amounts and get recomputed local amounts. If an adjust type is passed they
                // are then replaced, because updateFinBillPlanEntity clears the plan entries
                // first.
                DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finArBill, needMatchSplitSchemes);
                if (matchSplitScheme != null) {
                    finArBill.set("splitscheme", matchSplitScheme);
                    // 按拆分规则生成拆分款
                    PlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
                } else {
                    setPlanEntrysByDetail(finArBill, reclocalamt);
                    if (variables.containsKey("adjusttype")) {
                        // 生成计划行
                        int precision = finArBill.getInt("currency.amtprecision");
                        List<PlanRow> planList = planRowService.calculatePlanRows(finArBill);
                        updateFinBillPlanEntity(planList, finArBill, baseprecision, precision, quotation);
                    }
                }
            }
            // 影像编号最长保留50位
            String imageno = finArBill.getString("imageno");
            // Image numbers longer than 50 characters are cut to their first 50.
            if (StringUtils.isNotEmpty(imageno) && imageno.length()>50) {
                finArBill.set("imageno", imageno.substring(0, 50));
            }
            finArBills.add(finArBill);
        }

        // Book dates are set in one call for all bills that had an org.
        BookDateHelper.setBookDate(finArBills.toArray(new DynamicObject[0]), true);
    }

    /**
     * 更新收款计划行
     *
     * @param planRows 计划行集合
     */
    private void updateFinBillPlanEntity(List<PlanRow> planRows, DynamicObject finArBill, int baseprecision, int amtprecision, String quotation) {
        // Rebuilds the plan entries from the calculated plan rows. Each amount is rounded to the
        // currency precision and converted to local by dividing by the rate for quotation 1, or by
        // multiplying otherwise. The last row absorbs any rounding gap so the totals match the
        // header recamount and reclocalamt.
        Date planMaxDuedate = null;
        DynamicObject settlementType = finArBill.getDynamicObject("settlementtype");
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal amtLoc = BigDecimal.ZERO;

        BigDecimal rate = finArBill.getBigDecimal("exchangerate");
        // Existing plan rows are cleared first, so an empty plan list leaves the bill with no plan
        // rows and its due date unchanged.
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        // 先清空计划行
        planEntries.clear();

        // 计划行添加数据
        for (int i = 0; i < planRows.size(); i++) {
            // The item type of planentity is taken from the ar_finarbill metadata, so new rows
            // carry that entity's plan row type.
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("ar_finarbill").findProperty("planentity");
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            DynamicObject planEntry = new DynamicObject(dt);
            PlanRow planRow = planRows.get(i);
            // 计划到期日期
            Date planDuedate = planRow.getDueDate();
            // 计划金额 根据单据精度处理
            BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
            BigDecimal planAmtLoc = BigDecimal.ZERO;

            if ("1".equals(quotation)) {
                planAmtLoc = planAmt.divide(rate, baseprecision, RoundingMode.HALF_UP);
            } else {
                planAmtLoc = planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
            }
            // The rounding mode 4 is BigDecimal's half-up constant, so these running sums are
            // rounded the same way as the amounts above.
            amt = amt.add(planAmt.setScale(amtprecision, 4));
            amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, 4));

            // 比较金额是否一致，如果有差异，在最后一条记录体现
            if (i == planRows.size() - 1) {
                //原币
                BigDecimal pricetaxtotal = finArBill.getBigDecimal("recamount");
                BigDecimal planpricetaxloc = finArBill.getBigDecimal("reclocalamt");
                // Example: a recamount of 100.00 split into three rows of 33.33 sums to 99.99, so
                // the last row becomes 33.34. The local amount is corrected against reclocalamt in
                // the same way.
                if (amt.compareTo(pricetaxtotal) > 0) {
                    BigDecimal price = amt.subtract(pricetaxtotal);
                    planAmt = planAmt.subtract(price);
                } else if (amt.compareTo(pricetaxtotal) < 0) {
                    BigDecimal price = pricetaxtotal.subtract(amt);
                    planAmt = planAmt.add(price);
                }
                //本币
                if (amtLoc.compareTo(planpricetaxloc) > 0) {
                    BigDecimal priceLoc = amtLoc.subtract(planpricetaxloc);
                    planAmtLoc = planAmtLoc.subtract(priceLoc);
                } else if (amtLoc.compareTo(planpricetaxloc) < 0) {
                    BigDecimal priceLoc = planpricetaxloc.subtract(amtLoc);
                    planAmtLoc = planAmtLoc.add(priceLoc);
                }
            }
            // 设置行序号
            planEntry.set("seq", i + 1);
            // 设置计划金额
            planEntry.set("planpricetax", planAmt);
            // Unlocked and unsettled source-currency amounts start at the full plan amount, and
            // the unsettled local amount starts at the local plan amount.
            planEntry.set("unplanlockamt", planAmt);
            // 设置未完成核销原币
            planEntry.set("unplansettleamt", planAmt);
            // 设置计划金额本币
            planEntry.set("planpricetaxloc", planAmtLoc);
            // 设置未完成核销本币  同上面的未完成原币
            planEntry.set("unplansettlelocamt", planAmtLoc);
            // 设置计划到期日期
            planEntry.set("planduedate", planDuedate);
            // 设置计划结算方式
            planEntry.set("plansettletype", settlementType);
            planEntry.getDataEntityState().setPushChanged(true);

            // The latest non-null due date among the rows is tracked, and it is written to the
            // header only if the header due date is empty.
            if (planMaxDuedate == null) {
                planMaxDuedate = planDuedate;
            } else if (planDuedate != null) {
                planMaxDuedate = planDuedate.after(planMaxDuedate) ? planDuedate : planMaxDuedate;
            }
            planEntries.add(planEntry);
        }
        if (planMaxDuedate != null && finArBill.getDate("duedate") == null) {
            finArBill.set("duedate", planMaxDuedate);
        }
    }

    /**
     * Keeps each existing plan row's source-currency amount, recomputes its local amount and
     * resets its open amounts to match. Nothing happens when there are no plan rows.
     */
    private void setPlanEntrysByDetail(DynamicObject finArBill, BigDecimal reclocalamt) {
        DynamicObjectCollection plans = finArBill.getDynamicObjectCollection("planentity");
        BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
        String quotation = finArBill.getString("quotation");
        DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
        int baseprecision = bascur.getInt("amtprecision");

        if (plans.size() < 1) {
            return;
        }
        int count = 0;
        BigDecimal planSumAmtLoc = BigDecimal.ZERO;
        for (DynamicObject plan : plans) {
            count++;
            BigDecimal planAmt = plan.getBigDecimal("planpricetax");
            BigDecimal planAmtLoc = BigDecimal.ZERO;
            // 汇率为0时按直接汇率计算
            if(quotation.equals("0") || exchangeRate.compareTo(BigDecimal.ZERO) == 0){
                planAmtLoc = planAmt.multiply(exchangeRate).setScale(baseprecision, RoundingMode.HALF_UP);
            }else {
                planAmtLoc = planAmt.divide(exchangeRate,baseprecision,RoundingMode.HALF_UP);
            }
            // 最后一行本币取差额
            if(count == plans.size()){
               // The last row takes reclocalamt minus the rows before it. For example, 100.00
               // local over earlier rows of 33.33 and 33.33 gives 33.34, so the local plan sum
               // equals the header local price-tax total.
               planAmtLoc = reclocalamt.subtract(planSumAmtLoc);
            }
            planSumAmtLoc = planSumAmtLoc.add(planAmtLoc);

            plan.set("planpricetax",planAmt);
            plan.set("planpricetaxloc",planAmtLoc);
            plan.set("unplansettleamt",planAmt);
            plan.set("unplansettlelocamt",planAmtLoc);
            plan.set("unplanlockamt",planAmt);
        }
    }

    /**
     * Rewrites one entry's amount, tax and price-tax total from the pushed adjustment totals. Rows
     * before the last get a share weighted by srcEntryUnlock over sumEntryPriceTax. The last row
     * gets the totals minus the sums already assigned, passed in as useTotalAdjusAmt and
     * useTotalAdjusPriceTaxAmt. Tax is set as price-tax total minus amount in both cases.
     */
    private void totalAdjustAmt(DynamicObject entry, DynamicObject finArBill, boolean isLastRow, BigDecimal useTotalAdjusAmt, BigDecimal useTotalAdjusPriceTaxAmt, BigDecimal sumEntryPriceTax, BigDecimal srcEntryUnlock) {
        DynamicObject currency = finArBill.getDynamicObject("currency");
        // Shares are rounded half-up to the document currency's amount precision. Only the last
        // row escapes this rounding, which is what makes the sums exact.
        Integer scale = currency.getInt("amtprecision");
        BigDecimal e_pricetaxtotal = srcEntryUnlock;
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // 总调整金额（源币）=调整总金额+调整总金额（含税）
        BigDecimal adjustTotalAmt = new BigDecimal(variables.get("adjusttotalamt"));
        BigDecimal adjustTotalTaxAmt = new BigDecimal(variables.get("adjusttotaltaxamt"));
        BigDecimal adjustPriceTaxAmt = adjustTotalAmt.add(adjustTotalTaxAmt);

        BigDecimal e_amt = BigDecimal.ZERO;
        if (isLastRow) {
            BigDecimal lastRowAmt = adjustTotalAmt.subtract(useTotalAdjusAmt);
            BigDecimal lastRowTotalAmt = adjustPriceTaxAmt.subtract(useTotalAdjusPriceTaxAmt);

            // 最后一行的价税合计, 总调整金额 - 前面所有行调整金额的差额
            entry.set("e_amount", lastRowAmt);
            entry.set("e_tax", lastRowTotalAmt.subtract(lastRowAmt));
            entry.set("e_recamount", lastRowTotalAmt);
        } else {
            // With a zero weight sum no share is computed: the amount stays zero and the price-tax
            // total stays at srcEntryUnlock.
            if (sumEntryPriceTax.compareTo(BigDecimal.ZERO) != 0) {
                // 分录价税合计汇总不为0时，按比例分配调整金额
                BigDecimal proportion = e_pricetaxtotal.divide(sumEntryPriceTax, 10, RoundingMode.HALF_UP);
                e_amt = adjustTotalAmt.multiply(proportion).setScale(scale, RoundingMode.HALF_UP);
                e_pricetaxtotal = adjustPriceTaxAmt.multiply(proportion).setScale(scale, RoundingMode.HALF_UP);
            }
            entry.set("e_amount", e_amt);
            entry.set("e_tax", e_pricetaxtotal.subtract(e_amt));
            entry.set("e_recamount", e_pricetaxtotal);
        }
    }

    /**
     * Lists the variable keys that are never written to the header: the adjustment fields and the
     * currency. A new set is built on each call.
     */
    private Set adjustStandPros() {
        Set<String> standProSet = new HashSet<>(10);
        standProSet.add("adjusttype");
        standProSet.add("adjusttotalamt");
        standProSet.add("adjusttotaltaxamt");
        standProSet.add("adjustallamt");

        standProSet.add("currency");
        standProSet.add("currency_id");
        return standProSet;
    }
}
