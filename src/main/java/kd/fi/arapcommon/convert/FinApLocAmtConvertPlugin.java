/*
 * Post-processes finance payable bills produced by a push-down conversion: it fills local-currency
 * amounts on each detail row and on the header, derives base-unit quantities, and then builds or
 * reprices the payment plan rows. afterConvert drives the flow per target bill: when the option
 * variables carry an adjustment total, the bill is treated as a single adjustment, and
 * handleExtAndSumSrcUnLock and isByUnlockAmt decide whether totalAdjustAmt spreads that total by
 * the source rows' unlocked amounts or by each row's price-tax total. After the row loop, the plan
 * comes from a matched split scheme, from payment terms for adjustment bills, or from the
 * converted plan rows repriced by setPlanEntrysByDetail. The shared isSingle flag must be set
 * before those helpers run, and book dates are set last for every collected bill.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 下推财务应付单：计算本位币金额并生成付款计划
 */
public class FinApLocAmtConvertPlugin extends AbstractConvertPlugIn {

	/** 传入调整总金额时为单条调整下推，按调整金额重新分摊分录*/
	protected boolean isSingle = false;

	/**
	 * 校验 规则不允许打开下推并保存
	 */
	@Override
	public void initVariable(InitVariableEventArgs e) {
		boolean autoSave = getRule().isAutoSave();
		String ruleId = getRule().getId();
		// The conversion is rejected only when both conditions hold: the rule saves automatically
		// and its id equals this fixed rule id. Any other rule, or this rule without auto-save,
		// passes.
		if (autoSave && "520819751337865216".equals(ruleId)) {
			throw new KDBizException(
					ResManager.loadKDString(
							"财务应付单冲销的转换规则不允许打开下推并保存。如果源单物料行分录的大小超过平台限制的20000行分录,请参考社区文档采用后台冲销的方式处理:https://community.example/knowledge/specialDetail/223800781941044992?category=433217318319929600&id=464213782940848384&productLineId=2",
							"FinApBillSaveOp_4", "fi-ap-opplugin"));
		}
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		OperateOption option = this.getOption();
		 // 调整单传入的调整金额等参数
		Map<String, String> variables = option.getVariables();
		// A present adjusttotalamt marks a single-adjustment push-down. The flag is only ever set
		// to true here and is read later by the helpers and the row loop. These also parse
		// adjusttotaltaxamt, so that variable must then hold a number too.
		if (variables.get("adjusttotalamt") != null) {
			isSingle = true;
		}
		BillEntityType srcMainType = this.getSrcMainType();
		String srcMainTypeName = srcMainType.getExtendName();
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Only target entities keyed ap_finapbill are processed. The set collects each of them,
		// including bills later skipped for a missing org, so the book-date step after the loop
		// covers them all.
		ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ap_finapbill");
		Set<DynamicObject> finApBills = new HashSet<>(entities.length);
		DynamicObject[] needMatchSplitSchemes = new DynamicObject[0];
		boolean isNeedLoadSplitScheme = true;
		String adjusttypeReal = variables.get("adjusttype");
        boolean hasAdjusttype = adjusttypeReal != null;
		for (ExtendedDataEntity entity : entities) {
			DynamicObject finAPBill = entity.getDataEntity();
			finApBills.add(finAPBill);
			String adjustType = finAPBill.getString("adjusttype");
			// The bill's own adjusttype wins; the variable only fills an empty one, and may itself
			// be null.
			if(StringUtils.isEmpty(adjustType)) {
				finAPBill.set("adjusttype", adjusttypeReal);
			}
			DynamicObject org = finAPBill.getDynamicObject("org");
			if (ObjectUtils.isEmpty(org)) {
				// A bill without an org is skipped; the bills after it and the book-date step at the
				// end are still processed.
				continue;
			}
			// Split schemes are loaded once, with the org of the first bill that has one, and are
			// then reused to match every later bill in this batch.
			if (isNeedLoadSplitScheme) {
				needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ap_finapbill", org.getLong("id"));
				isNeedLoadSplitScheme = false;
			}
			// 校验 部分上下游是否允许记录本位币汇率为0
			InitConvertHelper.checkExRate(getRule(),finAPBill);
			//期初日期
            new InitConvertHelper(org,"ap_init",finAPBill,srcMainTypeName);
			// 获取本位币信息
			DynamicObject bascur = finAPBill.getDynamicObject("basecurrency");
			int baseprecision = bascur.getInt("amtprecision");
			// 明细分录
			DynamicObjectCollection entries = finAPBill.getDynamicObjectCollection("detailentry");
			// 应付单价是否含税
			boolean includeTax = finAPBill.getBoolean("isincludetax");
			// 汇率及换算方式
			BigDecimal exchangeRate = finAPBill.getBigDecimal("exchangerate");
			String quotation = finAPBill.getString("quotation");
			// 间接汇率为0时改用直接汇率，避免除零
			if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
				quotation = "0";
			}
			// 总计本币金额，取舍到本位币精度
			BigDecimal amountbase = BigDecimal.ZERO;
			// 总计本币税额
			BigDecimal taxlocamt = BigDecimal.ZERO;
			// 总计本币价税合计，取舍到本位币精度
			BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
			// 总计调整本币金额，取舍到本位币精度
			BigDecimal adjustamtlocal = BigDecimal.ZERO;
			BigDecimal totalAdjusAmt = BigDecimal.ZERO;
			BigDecimal totalAdjusTaxAmt = BigDecimal.ZERO;
			BigDecimal totalAdjusPriceTaxAmt = BigDecimal.ZERO;
			Map<Long, DynamicObject> srcEntryMap = new HashMap<>(8);
			// Must run before isByUnlockAmt and the row loop: it copies the option variables onto
			// the bill and its rows, and fills srcEntryMap with source rows keyed by entry id.
			BigDecimal srcSumUnLock = handleExtAndSumSrcUnLock(entity, srcEntryMap);
			boolean isByUnlockAmt =  isByUnlockAmt(srcSumUnLock);
			// 单条调整时排除赠品行，并汇总分摊基数
			BigDecimal sumEntryPriceTax = BigDecimal.ZERO;
			if(isSingle) {
				// Gift rows are dropped only from this local list. They stay on the bill but get
				// no local amounts, unit fields or reallocated adjustment in the loop below.
				entries = entries.stream()
						.filter(t -> !t.getBoolean("ispresent"))
						.collect(Collectors.toCollection(DynamicObjectCollection::new));
				// The allocation base is either the summed source unlocked amounts or the summed
				// price-tax totals of the remaining rows, matching the per-row share chosen inside
				// the loop.
				sumEntryPriceTax = isByUnlockAmt ? srcSumUnLock
						: entries.stream()
							.map(t -> t.getBigDecimal("e_pricetaxtotal"))
							.reduce(BigDecimal.ZERO,BigDecimal::add);
			}
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				boolean ispremium = finAPBill.getBoolean("ispremium");
				if(ispremium) {
					setValueProjectAndContract(entry);
				}
				if(isSingle) {
					//重新分摊金额,调整金额=分摊金额
					Long srcEntryId = entry.getLong("e_sourcebillentryid");
					DynamicObject srcEntry = srcEntryMap.get(srcEntryId);
					// A row whose source entry is not in the map falls back to its own price-tax
					// total, even when allocating by unlocked amount.
					BigDecimal srcEntryUnlock = isByUnlockAmt && srcEntry != null ?
							srcEntry.getBigDecimal("detailentry.unlockamt") :
							entry.getBigDecimal("e_pricetaxtotal");
					boolean isLastRow = i == entries.size() - 1;
					// The running totals passed here hold only earlier rows, because this row's
					// amounts are added after the call. This lets the last row take the remainder
					// of the adjustment.
					totalAdjustAmt(entry, finAPBill,isLastRow, totalAdjusAmt,totalAdjusPriceTaxAmt, sumEntryPriceTax, srcEntryUnlock);
					entry.set("curdeductibleamt", BigDecimal.ZERO);
					entry.set("intercostamt", BigDecimal.ZERO);
				}
				// 本行税额
				BigDecimal e_tax = entry.getBigDecimal("e_tax");
				// 本行价税合计
				BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
				// 本行金额
				BigDecimal e_amount = entry.getBigDecimal("e_amount");
				//总计调整金额
				totalAdjusAmt = totalAdjusAmt.add(e_amount);
				totalAdjusTaxAmt = totalAdjusTaxAmt.add(e_tax);
				totalAdjusPriceTaxAmt = totalAdjusPriceTaxAmt.add(e_pricetaxtotal);
				// 本行折扣金额
				BigDecimal discountamount = entry.getBigDecimal("discountamount");
				// 本行调整金额
				BigDecimal eAdjustamount = entry.getBigDecimal("e_adjustamount");
				// 计算本币金额
				FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(includeTax, e_tax, e_amount,
						discountamount, exchangeRate, baseprecision, eAdjustamount, quotation);
				// Local amounts are computed after any reallocation, so they follow the adjusted
				// amount, tax and price-tax total. The quotation passed may be the direct mode
				// chosen above for a zero rate.
				calculator.calculate();
				BigDecimal e_amountbase = calculator.getAmountLocal();
				BigDecimal e_taxlocamt = calculator.getTaxLocal();
				BigDecimal e_pricetaxtotalbase = calculator.getPriceTaxTotalLocal();
				BigDecimal discountamountLocal = calculator.getDiscountamountLocal();
				BigDecimal e_adjustlocalamt = calculator.getAdjustamtlocal();

				// 汇总
				amountbase = amountbase.add(e_amountbase);// 本行本币金额
				taxlocamt = taxlocamt.add(e_taxlocamt);// 本行本币税额
				pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);// 本行本币价税合计
				adjustamtlocal = adjustamtlocal.add(e_adjustlocalamt);// 本行调整本币金额

				// 设置结果
				entry.set("discountlocalamt", discountamountLocal);
				entry.set("e_amountbase", e_amountbase);
				entry.set("e_taxlocalamt", e_taxlocamt);
				entry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
				entry.set("unsettleamtbase", e_pricetaxtotalbase);
				entry.set("e_adjustlocalamt", e_adjustlocalamt);
				// 调整单
				if (hasAdjusttype) {
					// For adjustment bills the open balances restart from the row's new totals:
					// unlocked, unsettled and uninvoiced take the price-tax total, and unverified
					// takes the net amount.
					entry.set("unlockamt", e_pricetaxtotal);
					entry.set("unsettleamt", e_pricetaxtotal);
					entry.set("e_uninvoicedamt", e_pricetaxtotal);
					entry.set("e_unverifyamount", e_amount);
					entry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
					entry.set("unsettleamtbase", e_pricetaxtotalbase);
				}
				// 设置基本单位、换算率及基本单位数量
				BigDecimal quantity = entry.getBigDecimal("quantity");
				// A missing quantity is treated as zero so the base-quantity conversion still gets
				// a number.
				if(quantity == null) {
					quantity = BigDecimal.ZERO;
				}
				BigDecimal convertRate = entry.getBigDecimal("e_unitconvertrate");
				DynamicObject material = entry.getDynamicObject("material");
				DynamicObject measureUnit = entry.getDynamicObject("measureunit");
				DynamicObject baseUnit = null;
				// With a material, its base unit is written to the row, and a missing measure unit
				// defaults to it. A missing or zero rate is looked up, falling back to 1 when the
				// lookup yields null. Without a material the rate only falls back to 1.
				if(!ObjectUtils.isEmpty(material)) {
					baseUnit =  material.getDynamicObject("baseunit");
					entry.set("e_baseunit",baseUnit);
					measureUnit = measureUnit == null ? baseUnit : measureUnit;
					if(convertRate == null || convertRate.compareTo(BigDecimal.ZERO) == 0){
						convertRate = UnitConvertHelper.getUnitRateConv(material.getLong("id"),measureUnit.getLong("id"),baseUnit.getLong("id"));
						convertRate = convertRate == null ? BigDecimal.ONE : convertRate;
					}
				} else {
					if(convertRate == null || convertRate.compareTo(BigDecimal.ZERO) == 0){
						convertRate = BigDecimal.ONE;
					}
				}
				// Each unit field is written only when the row's stored value is empty per
				// EmptyUtils, so values carried over by the conversion are kept. The base
				// quantities use the rate resolved above.
				if(EmptyUtils.isEmpty(entry.getBigDecimal("e_unitconvertrate"))){
					entry.set("e_unitconvertrate",convertRate);
				}
				if(EmptyUtils.isEmpty(entry.getBigDecimal("e_baseunitqty"))){
					entry.set("e_baseunitqty",UnitConvertHelper.getBaseunitqty(quantity,convertRate,baseUnit));
				}
				if(EmptyUtils.isEmpty(entry.getBigDecimal("e_unverifybaseqty"))){
					entry.set("e_unverifybaseqty",UnitConvertHelper.getBaseunitqty(entry.getBigDecimal("unverifyquantity"),convertRate,baseUnit));
				}
			}
			// 设置单头本币相关
			finAPBill.set("pricetaxtotalbase", pricetaxtotalbase);
			// Header local totals are the sums of the rounded row values, not a reconversion of
			// the header amounts. The unsettled local balance starts at the full local price-tax
			// total.
			finAPBill.set("amountbase", amountbase);
			finAPBill.set("taxlocamt", taxlocamt);
			finAPBill.set("unsettleamountbase", pricetaxtotalbase);
			finAPBill.set("adjustlocalamt", adjustamtlocal);
			if (hasAdjusttype) {
				finAPBill.set("amount", totalAdjusAmt);
				finAPBill.set("tax", totalAdjusTaxAmt);
				// Price-tax total is rebuilt as amount plus tax from the row sums and reused for
				// the open balances. When single-adjustment allocation ran, these sums equal the
				// option totals, because the last row took the remainder.
				BigDecimal priceTaxtotal = totalAdjusAmt.add(totalAdjusTaxAmt);
				finAPBill.set("pricetaxtotal", priceTaxtotal);
				finAPBill.set("uninvoicedamt", priceTaxtotal);
				finAPBill.set("unsettleamount", priceTaxtotal);
				finAPBill.set("unverifyamount", totalAdjusAmt);
			}
			// 匹配计划拆分方案
			DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finAPBill, needMatchSplitSchemes);
			// The plan source is chosen in order: a matched split scheme first, then payment terms
			// for adjustment bills, otherwise the plan rows already on the bill.
			if (matchSplitScheme != null) {
				// 按拆分方案生成计划行
				finAPBill.set("splitscheme", matchSplitScheme);
				PlanSplitAndBuilder.splitAndBuild(finAPBill, matchSplitScheme);
			} else if (hasAdjusttype) {
				// 无拆分方案的调整单按付款条件生成计划行
				int precision = finAPBill.getInt("currency.amtprecision");
				List<PlanRow> planList = this.calculatePlanRow(finAPBill);
				this.updateFinBySingle(planList, finAPBill, baseprecision, precision, quotation);
				this.setAllocationEntryValues(finAPBill);
			} else {
				setPlanEntrysByDetail(finAPBill, pricetaxtotalbase);
			}
		}

		// 设置账务日期
		BookDateHelper.setBookDate(finApBills.toArray(new DynamicObject[0]), false);
	}

	private BigDecimal handleExtAndSumSrcUnLock(ExtendedDataEntity entity, Map<Long, DynamicObject> srcEntryMap) {
		BigDecimal srcSumUnLock = BigDecimal.ZERO;
		// Returns zero with no side effects unless isSingle is set.
		if(isSingle) {
			Map<String, String> variables = getOption().getVariables();
			DynamicObject finAPBill = entity.getDataEntity();
			DataEntityPropertyCollection finPros = finAPBill.getDataEntityType().getProperties();
			Map<String, String> entryExtMap = new HashMap<>(8);
			for(Map.Entry<String,String> entry : variables.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// A variable naming a header property goes to the header unless it is one of the
				// adjustment keys. Those keys, and names unknown to the header, are kept for the
				// rows.
				if(finPros.get(key) != null && !adjustStandPros().contains(key)) {
					entity.setValue(key,value);
					continue;
				}
				entryExtMap.put(key,value);
			}
			DynamicObjectCollection entries = finAPBill.getDynamicObjectCollection("detailentry");
			for(DynamicObject entry : entries) {
				if(entryExtMap.size() > 0){
					DataEntityPropertyCollection finEntryPros = entry.getDataEntityType().getProperties();
					for(Map.Entry<String,String> mapEntry : entryExtMap.entrySet()) {
						String key = mapEntry.getKey();
						String value = mapEntry.getValue();
						// Each kept variable is set on every detail row whose type has that
						// property. Names matching neither the header nor the rows are ignored.
						if(finEntryPros.get(key) != null) {
							entry.set(key, value);
						}
					}
				}
			}
			// 源单为财务应付单且单据类型为ApFin_borr_BT_S时，汇总源单分录未锁定金额
			String srcBillType = finAPBill.getString("sourcebilltype");
			String billTypeNum = finAPBill.getString("billtypeid.number");
			// Only a bill pushed from another finance payable bill with this bill type number
			// reads the source. Otherwise the sum stays zero and srcEntryMap stays empty.
			if("ap_finapbill".equals(srcBillType) && "ApFin_borr_BT_S".equals(billTypeNum)) {
				DynamicObjectCollection srcApEntrys = QueryServiceHelper.query("ap_finapbill",
						"id,detailentry.unlockamt,detailentry.id", new QFilter[] {new QFilter("id","=",finAPBill.getLong("sourcebillid"))});
				for (DynamicObject srcEntry : srcApEntrys) {
					BigDecimal srcUnlockAmt = srcEntry.getBigDecimal("detailentry.unlockamt");
					// Only positive unlocked amounts count toward the sum. Every source row,
					// whatever its amount, is still mapped, so per-row lookups find it.
					if(srcUnlockAmt.compareTo(BigDecimal.ZERO) > 0) {
						srcSumUnLock = srcSumUnLock.add(srcUnlockAmt);
					}
					srcEntryMap.put(srcEntry.getLong("detailentry.id"),srcEntry);
				}
			}
		}
		return srcSumUnLock;
	}

	private boolean isByUnlockAmt(BigDecimal srcSumUnLock) {
		boolean isByUnlockAmt = false;
		if(isSingle) {
			Map<String, String> variables = getOption().getVariables();
			BigDecimal adjustTotalAmt = new BigDecimal(variables.get("adjusttotalamt"));
			BigDecimal adjustTotalTaxAmt = new BigDecimal(variables.get("adjusttotaltaxamt"));
			BigDecimal adjustPriceTaxAmt = adjustTotalAmt.add(adjustTotalTaxAmt);
			// Allocation follows unlocked amounts only for a negative adjustment whose size does
			// not exceed a positive unlocked total. For example, -80 plus -10 tax gives -90; with
			// 100 unlocked this returns true, while -120 would return false.
			if(adjustPriceTaxAmt.compareTo(BigDecimal.ZERO) < 0
					&& adjustPriceTaxAmt.abs().compareTo(srcSumUnLock.abs()) <= 0
					&& srcSumUnLock.compareTo(BigDecimal.ZERO) > 0) {
				isByUnlockAmt = true;
			}
		}
		return isByUnlockAmt;
	}

	/**
	 * 根据计划生成，设置计划单据分录
	 */
	private void updateFinBySingle(List<PlanRow> planRows, DynamicObject finAPBill, int baseprecision, int amtprecision, String quotation) {
		Date planMaxDuedate = null;
		// 单头结算方式
		DynamicObject settlementType = finAPBill.getDynamicObject("settlementtype");
		BigDecimal amt = BigDecimal.ZERO;
		BigDecimal amtLoc = BigDecimal.ZERO;
		BigDecimal rate = finAPBill.getBigDecimal("exchangerate");
		DynamicObjectCollection planEntryDatas = finAPBill.getDynamicObjectCollection("planentity");
		// Existing plan rows are discarded and replaced by the payment-terms rows.
		planEntryDatas.clear();

		for (int i = 0; i < planRows.size(); i++) {
			EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("ap_finapbill")
					.findProperty("planentity");
			DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
			DynamicObject planEntry = new DynamicObject(dt);
			PlanRow planRow = planRows.get(i);
			Date planDuedate = planRow.getDueDate();
			BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
			BigDecimal planAmtLoc;
			// Indirect quotation divides by the rate. afterConvert passes direct mode when the
			// rate is zero, so this division does not receive a zero rate from that caller.
			if ("1".equals(quotation)) {// 间接汇率
				planAmtLoc = planAmt.divide(rate, baseprecision, RoundingMode.HALF_UP);
			} else {// 直接汇率
				planAmtLoc = planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
			}
			// Mode 4 is the legacy int constant for half-up rounding. The values are already at
			// these scales, so these calls do not change them.
			amt = amt.add(planAmt.setScale(amtprecision, 4));
			amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, 4));
			// The last row absorbs rounding differences so both columns sum to the header totals.
			// For example, a header of 100.00 split into three rows of 33.33 sums to 99.99, so the
			// last row becomes 33.34.
			if (i == planRows.size() - 1) {
				BigDecimal pricetaxtotal = finAPBill.getBigDecimal("pricetaxtotal");
				BigDecimal pricetaxtotalbase = finAPBill.getBigDecimal("pricetaxtotalbase");
				// 最后一条差额=总应付-汇总分录
				if (amt.compareTo(pricetaxtotal) > 0) {
					BigDecimal price = amt.subtract(pricetaxtotal);
					planAmt = planAmt.subtract(price);
				} else if (amt.compareTo(pricetaxtotal) < 0) {
					BigDecimal price = pricetaxtotal.subtract(amt);
					planAmt = planAmt.add(price);
				}
				if (amtLoc.compareTo(pricetaxtotalbase) > 0) {
					BigDecimal priceLoc = amtLoc.subtract(pricetaxtotalbase);
					planAmtLoc = planAmtLoc.subtract(priceLoc);
				} else if (amtLoc.compareTo(pricetaxtotalbase) < 0) {
					BigDecimal priceLoc = pricetaxtotalbase.subtract(amtLoc);
					planAmtLoc = planAmtLoc.add(priceLoc);
				}
			}
			planEntry.set("seq", i + 1);
			planEntry.set("planpricetax", planAmt);
			planEntry.set("unplanlockamt", planAmt);
			planEntry.set("unplansettleamt", planAmt);
			planEntry.set("planpricetaxloc", planAmtLoc);
			planEntry.set("unplansettlelocamt", planAmtLoc);
			planEntry.set("planduedate", planDuedate);
			planEntry.set("plansettletype", settlementType);
			planEntry.set("e_freezestate", "unfreeze");
			// The latest non-null due date is tracked. It is written to the header only when the
			// header's due date is empty.
			if (planMaxDuedate == null) {
				planMaxDuedate = planDuedate;
			} else if (planDuedate != null) {
				planMaxDuedate = planDuedate.after(planMaxDuedate) ? planDuedate : planMaxDuedate;
			}
			planEntryDatas.add(planEntry);
		}
		// 取最大的计划付款日期回写单据到付款到期日
		if (planMaxDuedate != null && finAPBill.getDate("duedate") == null) {
			finAPBill.set("duedate", planMaxDuedate);
		}
	}

	/**
	 * 设值项目和合同
	 */
	private void setValueProjectAndContract(DynamicObject entry) {
		long sourcebillid = entry.getLong("e_sourcebillid");
		// Rows with no source bill id are left as they are.
		if (sourcebillid == 0) {
			return;
		}
		// The source bill is loaded once per premium row, and values come from its first detail
		// row, not from a row matched to this entry. Each field is filled only when the target
		// row's value is empty.
		DynamicObject finBill= BusinessDataServiceHelper.loadSingle("ap_finapbill", "id,"
				+ "detailentry.e_conbillentity,"
				+ "detailentry.e_conbillnumber,"
				+ "detailentry.e_conbillrownum,"
				+ "detailentry.e_conbillid,"
				+ "detailentry.e_conbillentryid,"
				+ "detailentry.e_contract,detailentry.project", new QFilter[] {new QFilter("id", "=", sourcebillid)});
		DynamicObjectCollection finEntry = finBill.getDynamicObjectCollection("detailentry");
		if(finEntry.size() > 0) {
			DynamicObject info = finEntry.get(0);
			if(ObjectUtils.isEmpty(entry.get("project"))) {
				entry.set("project", info.get("project"));
			}
			if(ObjectUtils.isEmpty(entry.get("e_contract"))) {
				entry.set("e_contract", info.get("e_contract"));
			}
			if(ObjectUtils.isEmpty(entry.get("e_conbillentity"))){
				entry.set("e_conbillentity", info.get("e_conbillentity"));
			}
			if(ObjectUtils.isEmpty(entry.get("e_conbillnumber"))){
				entry.set("e_conbillnumber", info.get("e_conbillnumber"));
			}
			if(ObjectUtils.isEmpty(entry.get("e_conbillid"))){
				entry.set("e_conbillid", info.get("e_conbillid"));
			}
		}
	}

	/**
	 * 计算计划行
	 */
	protected List<PlanRow> calculatePlanRow(DynamicObject finApBill) {
		FinPlanRowService planRowService = new FinPlanRowService();
		// 取单据上的起算日期
		Date termsDate = finApBill.getDate("termsdate");
		// An empty terms date is resolved by the plan service and written back, so the bill and
		// its plan rows share the same start date.
		if (termsDate == null) {
			// 未填写时由计划服务确定起算日期
			termsDate = planRowService.getTermsDate(finApBill);
			finApBill.set("termsdate", termsDate);
		}
		return planRowService.calculatePlanRows(finApBill, termsDate);
	}

	/**
	 * 按汇率计算已有计划行的本币金额
	 */
	private void setPlanEntrysByDetail(DynamicObject finAPBill, BigDecimal pricetaxtotalbase) {
		BigDecimal exchangeRate = finAPBill.getBigDecimal("exchangerate");
		DynamicObject bascur = finAPBill.getDynamicObject("basecurrency");
		int baseprecision = bascur.getInt("amtprecision");
		// 获取计划行数据
		DynamicObjectCollection plans = finAPBill.getDynamicObjectCollection("planentity");
		// Bills without plan rows are left unchanged.
		if (plans.size() < 1) {
			return;
		}
		int count = 0;
		BigDecimal planSumAmtLoc = BigDecimal.ZERO;

		for (DynamicObject plan : plans) {
			// 未锁定金额（付款计划) = 价税合计（付款计划）
			count++;
			BigDecimal planAmt = plan.getBigDecimal("planpricetax");
			BigDecimal planAmtLoc = FXPriceLocalCalculator.toLocal(planAmt, exchangeRate, baseprecision, finAPBill.getString("quotation"));
			// 最后一行取差额，消除精度尾差
			if (count == plans.size()) {
				// For example, a header local total of 100.00 with earlier rows at 33.33 and 33.33
				// gives this row 33.34, so the column sums exactly to the header.
				planAmtLoc = pricetaxtotalbase.subtract(planSumAmtLoc);
			}
			planSumAmtLoc = planSumAmtLoc.add(planAmtLoc);
			plan.set("planpricetax", planAmt);
			plan.set("planpricetaxloc", planAmtLoc);
			// Unlocked and unsettled balances restart at the plan row's full amounts.
			plan.set("unplanlockamt", planAmt);
			plan.set("unplansettleamt", planAmt);
			plan.set("unplansettlelocamt", planAmtLoc);
		}
	}

	/**
	 * 总计调整金额
	 */
	private void totalAdjustAmt(DynamicObject entry, DynamicObject finAPBill,boolean isLastRow,
								BigDecimal useTotalAdjusAmt, BigDecimal useTotalAdjusPriceTaxAmt,BigDecimal sumEntryPriceTax, BigDecimal srcEntryUnlock) {
		// Amounts are rounded to the transaction currency's precision, not the base currency's.
		int scale = finAPBill.getDynamicObject("currency").getInt("amtprecision");

		BigDecimal e_pricetaxtotal = srcEntryUnlock;
		if (srcEntryUnlock.compareTo(BigDecimal.ZERO) != 0) {
			e_pricetaxtotal = srcEntryUnlock;
		}

		OperateOption option = this.getOption();
		Map<String, String> variables = option.getVariables();
		BigDecimal adjustTotalAmt = new BigDecimal(variables.get("adjusttotalamt"));
		BigDecimal adjustTotalTaxAmt = new BigDecimal(variables.get("adjusttotaltaxamt"));
		BigDecimal adjustPriceTaxAmt = adjustTotalAmt.add(adjustTotalTaxAmt);
		BigDecimal e_amt = BigDecimal.ZERO;
		// Example: an adjustment of -90 net and -9 tax (-99 total) over bases 50, 30 and 20. The
		// first two rows get -45.00/-49.50 and -27.00/-29.70, so the last row gets -90+72 = -18.00
		// net and -99+79.20 = -19.80 total, with tax -1.80.
		if(isLastRow) {
			// 最后一行直接调整金额减去其它行
			BigDecimal lastRowAmt = adjustTotalAmt.subtract(useTotalAdjusAmt);
			BigDecimal lastRowTotalAmt = adjustPriceTaxAmt.subtract(useTotalAdjusPriceTaxAmt);
			entry.set("e_amount", lastRowAmt);
			entry.set("e_tax",lastRowTotalAmt.subtract(lastRowAmt));
			entry.set("e_pricetaxtotal", lastRowTotalAmt);
		} else {
			if(sumEntryPriceTax.compareTo(BigDecimal.ZERO) != 0) {
				//计算比例,总调整金额=金额占比*调整金额
				BigDecimal proportion = e_pricetaxtotal.divide(sumEntryPriceTax,10,RoundingMode.HALF_UP);
				e_amt = adjustTotalAmt.multiply(proportion).setScale(scale, RoundingMode.HALF_UP);
				e_pricetaxtotal = adjustPriceTaxAmt.multiply(proportion).setScale(scale, RoundingMode.HALF_UP);
			}
			entry.set("e_amount", e_amt);
			entry.set("e_tax",e_pricetaxtotal.subtract(e_amt));
			entry.set("e_pricetaxtotal", e_pricetaxtotal);
		}
	}

	/**
	 * 设置单据分摊分录
	 */
	private void setAllocationEntryValues(DynamicObject targetBill) {
		BigDecimal billTotalAmt = getTargetBillHeadAmt(targetBill);
		// The allocation is recomputed only when AllocationUtils reports it is needed, using the
		// header total chosen by the tax-inclusive flag.
		boolean needRecalculate = AllocationUtils.isNeedRecalculate(billTotalAmt, targetBill);
		if (!needRecalculate) {
			return;
		}
		AllocationUtils.executeCalculation(billTotalAmt, targetBill);
	}

	/**
	 * 获取单据总金额
	 */
	private BigDecimal getTargetBillHeadAmt(DynamicObject finApBill) {
		/*
		 * 含税取价税合计 不含税取金额
		 */
		boolean isTax = finApBill.getBoolean("isincludetax");
		return isTax ? finApBill.getBigDecimal("pricetaxtotal") : finApBill.getBigDecimal("amount");
	}

	private Set<String> adjustStandPros() {
		// A new set is built on each call. These keys are kept off the header by
		// handleExtAndSumSrcUnLock but can still reach detail rows that have such properties.
		Set<String> standProSet = new HashSet<>(6);
		standProSet.add("adjusttype");
		standProSet.add("adjusttotalamt");
		standProSet.add("adjusttotaltaxamt");
		standProSet.add("adjustallamt");
		standProSet.add("currency");
		standProSet.add("currency_id");
		return standProSet;
	}
}
