/*
 * Completes revenue-confirmation bills produced by a conversion. afterConvert first groups the
 * converted bills by org id, loads the ar_005 parameter per org when the source is ar_finarbill,
 * and hands the grouping to the init helper. A second pass fills each bill's rows with confirm
 * amounts, taxes, local amounts, quantities and received/unreceived splits, and rolls the row
 * amounts up into header totals. The book date is set on all processed bills as the last step.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;

public class RevcfmbillConvertPlugin extends AbstractConvertPlugIn {
	protected DynamicObject init = null;
	private String targetEntityNumber;
	/**
	 * Used only to look up the material unit conversion rate of each entry.
	 */
	private final QueryUtil queryUtil = new QueryUtil();

	@Override
	public void initVariable(InitVariableEventArgs e) {

		this.targetEntityNumber = this.getTgtMainType().getName();
	}


	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		BillEntityType srcMainType = this.getSrcMainType();
		String srcMainTypeName = srcMainType.getExtendName();
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entities = entitySet.FindByEntityKey(this.targetEntityNumber);


		Map<Long,List<DynamicObject>> revcfmBillByOrgId = new HashMap<>(4);
		for(ExtendedDataEntity entity:entities) {
			DynamicObject bill = entity.getDataEntity();
			Long orgId = bill.getLong("org.id");
			// An empty org id stops the whole method, so no bill gets row amounts or a book date,
			// not just this one.
			if(ObjectUtils.isEmpty(orgId)) {
				return;
			}

			List<DynamicObject> revcfmBills = revcfmBillByOrgId.computeIfAbsent(orgId, key -> new ArrayList<>(64));
			revcfmBills.add(bill);
		}

		// Stays null for any other source type, which leaves bill numbers untouched in the second
		// pass.
		Map<Long, Object> ar005Map = null;
		if ("ar_finarbill".equals(srcMainTypeName)) {
			ar005Map = SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, new ArrayList<>(revcfmBillByOrgId.keySet()), "ar_005");
		}

		new InitConvertHelper("ar_init", this.getRule(), revcfmBillByOrgId);
		// Collects every bill reached in the second pass so the book date can be set on all of
		// them together at the end.
		Set<DynamicObject> revcfmBills = new HashSet<>(entities.length);
		for(ExtendedDataEntity entity:entities) {
			DynamicObject bill = entity.getDataEntity();
			revcfmBills.add(bill);
			Long orgId = bill.getLong("org.id");
			if(ObjectUtils.isEmpty(orgId)) {
				return;
			}

			//参数ar_005未启用时不写入单据编号
			if (ar005Map != null && !(Boolean) ar005Map.get(orgId)) {
				bill.set("billno", null);
			}

			// 处理明细行数据
			int precision = bill.getInt("currency.amtprecision");
			int basePrecision = bill.getInt("basecurrency.amtprecision");
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");

			BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
			// A zero rate is replaced by 1 and written back, which also keeps the
			// indirect-quotation divisions below from dividing by zero.
			if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
				// 汇率为零，默认本位币和币别一致（改为1）
				exchangeRate = BigDecimal.ONE;
				bill.set("exchangerate", exchangeRate);
			}
			String quotation = bill.getString("quotation");

			// 累计
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal confirmamt = BigDecimal.ZERO;
			BigDecimal localamt = BigDecimal.ZERO;
			BigDecimal confirmlocamt = BigDecimal.ZERO;

			for (DynamicObject entry : entries) {
				BigDecimal qty = entry.getBigDecimal("e_quantity");

				String discountmode = entry.getString("e_discountmode");
				BigDecimal discountrate = entry.getBigDecimal("e_discountrate");
				BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");
				BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
				BigDecimal taxRate = entry.getBigDecimal("e_taxrate");

				// 计算金额财务应收
				UnitPriceCalculator calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountmode,
						discountrate, precision, BigDecimal.ZERO, discountAmt);
				PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, basePrecision, quotation);
				localCalculator.calculate();

				// 入账
				BigDecimal e_amount = entry.getBigDecimal("e_amount");
				amount = amount.add(e_amount);
				BigDecimal e_localamt = entry.getBigDecimal("e_localamt");
				localamt = localamt.add(e_localamt);

				// 计算确认金额等
				BigDecimal e_confirmrate = entry.getBigDecimal("e_confirmrate");
				// A missing or zero confirm rate means the whole row is confirmed, so it defaults
				// to 100 percent.
				if (e_confirmrate == null || e_confirmrate.compareTo(BigDecimal.ZERO) == 0) {
					// 确认比例
					e_confirmrate = BigDecimal.valueOf(100);
					entry.set("e_confirmrate", e_confirmrate);
				}

				BigDecimal e_confirmamt = entry.getBigDecimal("e_confirmamt");
				// Only a missing or zero confirm amount is derived. Example: e_amount 200 with
				// rate 50 gives 200 × 0.5 = 100.
				if (e_confirmamt == null || e_confirmamt.compareTo(BigDecimal.ZERO) == 0) {
					BigDecimal cfmRate = e_confirmrate.divide(new BigDecimal("100"));
					e_confirmamt = e_amount.multiply(cfmRate);
					entry.set("e_confirmamt", e_confirmamt);
				}
				confirmamt = confirmamt.add(e_confirmamt);

				// 确认税额
				BigDecimal taxrate = taxRate.divide(new BigDecimal("100"));
				// Example with precision 2 and tax rate 13: 100 × 0.13 = 13.00, and the
				// tax-inclusive confirm amount is then 113.00.
				BigDecimal confirmTax = e_confirmamt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
				entry.set("e_confirmtax", confirmTax);

				// 确认本位币金额
				BigDecimal e_confirmlocamt;
				BigDecimal e_confirmLocTax;
				// Quotation "1" divides by the rate and any other value multiplies, each rounded
				// half-up to the base currency precision.
				if ("1".equals(quotation)) {
					e_confirmlocamt = e_confirmamt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
					e_confirmLocTax = confirmTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
				} else {
					e_confirmlocamt = e_confirmamt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
					e_confirmLocTax = confirmTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
				}
				entry.set("e_confirmlocamt", e_confirmlocamt);
				confirmlocamt = confirmlocamt.add(e_confirmlocamt);

				entry.set("e_confirmloctax", e_confirmLocTax);
				entry.set("e_cfmpricetax", e_confirmamt.add(confirmTax));
				entry.set("e_cfmpricetaxbase", e_confirmlocamt.add(e_confirmLocTax));

				// 计算基本单位数量
				BigDecimal quantity = entry.getBigDecimal("e_quantity");
				if (quantity == null) {
					quantity = BigDecimal.ZERO;
				}
				// A confirm quantity already on the row is kept and only an empty one is derived
				// below. Either way it becomes the row's starting unverified quantity.
				BigDecimal e_confirmQty = entry.getBigDecimal("e_confirmqty");
				if (EmptyUtils.isEmpty(e_confirmQty)) {
					BigDecimal cfmRate =e_confirmrate.divide(new BigDecimal("100"));
					DynamicObject payproperty = bill.getDynamicObject("payproperty");
					// When the payment property is amount-based, the full quantity is confirmed
					// regardless of the confirm rate. Otherwise the quantity is scaled by the
					// rate, e.g. 10 at 50 percent gives 5.
					boolean isbasedonamt = payproperty != null && payproperty.getBoolean("isbasedonamt");
					e_confirmQty = isbasedonamt ? quantity : quantity.multiply(cfmRate);

					entry.set("e_confirmqty", e_confirmQty);

				}
				//未核销数量
				entry.set("e_unverifyqty", e_confirmQty);

				// 换算率
				BigDecimal convertRate = BigDecimal.ONE;
				DynamicObject material = entry.getDynamicObject("e_material");
				DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
				DynamicObject baseUnit = null;
				// Without a material the conversion rate stays 1 and the base unit stays null.
				// With one, a missing measure unit falls back to the material's base unit before
				// the rate is looked up.
				if (!ObjectUtils.isEmpty(material)) {
					baseUnit = material.getDynamicObject("baseunit");
					entry.set("e_baseunitid", baseUnit);
					if (measureUnit == null) {
						measureUnit = baseUnit;
					}
					// 换算率
					convertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"),
							baseUnit.getLong("id"));
				}
				// The rate is stored on every row, including 1 when there is no material. The
				// base-quantity fields below are filled only when empty, so values carried over
				// from the source row are kept.
				entry.set("e_unitcoefficient", convertRate);

				// 基本数量
				if (EmptyUtils.isEmpty(entry.getBigDecimal("e_baseunitqty"))) {
					//更新基本数量
					entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, convertRate, baseUnit));
				}


				// 未核销基本数量
				if (EmptyUtils.isEmpty(entry.getBigDecimal("e_unverifybaseqty"))) {
					entry.set("e_unverifybaseqty", UnitConvertHelper.getBaseunitqty(entry.getBigDecimal("e_unverifyqty"), convertRate, baseUnit));
				}


				// 计算确认基本数量
				if (EmptyUtils.isEmpty(entry.getBigDecimal("e_confirmBaseQty"))) {
					entry.set("e_confirmBaseQty", UnitConvertHelper.getBaseunitqty(e_confirmQty, convertRate, baseUnit));
				}


				BigDecimal e_confirmBaseQty = entry.getBigDecimal("e_confirmbaseqty");
				// A row converted from ar_finarbill is recorded as fully received for its confirm
				// quantity and amount. From any other source it starts fully unreceived.
				if ("ar_finarbill".equals(srcMainTypeName)) {
					entry.set("e_unrecqty", BigDecimal.ZERO);
					entry.set("e_unrecbaseqty", BigDecimal.ZERO);
					entry.set("e_recqty", e_confirmQty);
					entry.set("e_recbaseqty", e_confirmBaseQty);
					entry.set("e_unrecamt", BigDecimal.ZERO);
					entry.set("e_recamt", e_confirmamt);
				} else {
					entry.set("e_unrecqty", e_confirmQty);
					entry.set("e_unrecbaseqty", e_confirmBaseQty);
					entry.set("e_recqty", BigDecimal.ZERO);
					entry.set("e_recbaseqty", BigDecimal.ZERO);
					entry.set("e_unrecamt", e_confirmamt);
					entry.set("e_recamt", BigDecimal.ZERO);
				}

			}

			// 单头累计金额
			bill.set("amount", amount);
			// The confirmed total is also written as the unverified amount just below, so the bill
			// starts with nothing verified.
			bill.set("confirmamt", confirmamt);
			bill.set("localamt", localamt);
			bill.set("confirmlocamt", confirmlocamt);
			// 未核销金额
			bill.set("unverifyamt", confirmamt);
		}

		// Runs once for the whole batch, after every bill's rows and totals are filled.
		BookDateHelper.setBookDate(revcfmBills.toArray(new DynamicObject[0]), true);
	}
}
