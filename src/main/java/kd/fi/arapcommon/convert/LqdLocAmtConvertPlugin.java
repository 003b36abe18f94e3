/*
 * Fills liquidation local amounts on bills produced by a conversion. initVariable records the
 * target entity name. afterConvert uses that name to find the converted bills, and isAp uses it to
 * choose between the payable and receivable init entity. For each bill, afterConvert rejects a
 * missing org and runs the exchange-rate check and init helper. It then copies each row's material
 * or expense item into a generic item field, converts the row's unsettled amount to base currency,
 * and sums the rows into the header total.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class LqdLocAmtConvertPlugin extends AbstractConvertPlugIn {
	/**
	 * Set in initVariable and read by afterConvert and isAp, so both rely on initVariable having
	 * run first.
	 */
	private String targetEntityNumber;

	@Override
	public void initVariable(InitVariableEventArgs e) {

		this.targetEntityNumber = this.getTgtMainType().getName();
	}


	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		//源单主实体
		BillEntityType srcMainType = this.getSrcMainType();
		String srcMainTypeName = srcMainType.getExtendName();

		//目标单据集合
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		//目标单据主实体编码
		ExtendedDataEntity[] entities = entitySet.FindByEntityKey(this.targetEntityNumber);

		for (ExtendedDataEntity entity : entities) {
			//当前目标实体单据
			DynamicObject bill = entity.getDataEntity();

			DynamicObject org = bill.getDynamicObject("org");
			// A bill without a settlement org aborts the whole conversion with a business
			// exception rather than being skipped.
			if (ObjectUtils.isEmpty(org)) {
				String message = ResManager.loadKDString("结算组织：该结算组织没有生成清理单的权限",
						"LqdLocAmtConvertPlugin_0", "fi-arapcommon");
				ErrorCode ORG_NOTHAVE_LIQUIDATEPERMISSION = new ErrorCode("ORG_NOTHAVE_LIQUIDATEPERMISSION", message);
				throw new KDBizException(ORG_NOTHAVE_LIQUIDATEPERMISSION);

			}
			String initEntityNumber = isAp() ? "ap_init" : "ar_init";
			InitConvertHelper.checkExRate(getRule(), bill);

			// Built only for its effects on bill; the instance is not kept.
			new InitConvertHelper(org, initEntityNumber, bill, srcMainTypeName);

			DynamicObject bascur = bill.getDynamicObject("basecurrency");
			int baseprecision = bascur.getInt("amtprecision");
			// 汇率
			BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
			// 汇率类型
			String quotation = bill.getString("quotation");
			// Indirect quotation divides by the rate, so a zero rate with quotation "1" is
			// switched to direct quotation. The row amounts are then multiplied by zero and come
			// out as 0 instead of raising ArithmeticException.
			if(exchangeRate.compareTo(BigDecimal.ZERO)==0 && "1".equals(quotation))
			{
				quotation = "0";
			}

			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
			BigDecimal liquidationlocalamt = BigDecimal.ZERO;
			for (DynamicObject row : entry) {
				//物料/费用项目
				DynamicObject material = (DynamicObject) row.get("material");
				DynamicObject expenseitem = (DynamicObject) row.get("expenseitem");
				// Material wins over expense item, and a row with neither keeps whatever itemtype
				// and item it already had.
				if(material != null)
				{
					row.set("itemtype", "bd_material");
					row.set("item", material);
				}else
				{
					if(expenseitem != null)
					{
						row.set("itemtype", "er_expenseitemedit");
						row.set("item", expenseitem);
					}
				}

				// 未结算金额
				BigDecimal unsettleamt = row.getBigDecimal("unsettleamt");

				//清理表原币金额*汇率（直接标价）或者/ 清理表原币金额汇率（间接标价）

				BigDecimal e_lqdlocalamt = BigDecimal.ZERO;

				// Example with base precision 2 and rate 6.5: an unsettled amount of 100 gives 100
				// / 6.5 = 15.38 under indirect quotation and 650.00 under direct quotation.
				if ("1".equals(quotation)) {
					e_lqdlocalamt = unsettleamt.divide(exchangeRate, baseprecision, RoundingMode.HALF_UP);
				} else {
					e_lqdlocalamt = unsettleamt.multiply(exchangeRate).setScale(baseprecision, RoundingMode.HALF_UP);
				}

				liquidationlocalamt = liquidationlocalamt.add(e_lqdlocalamt);
				row.set("e_lqdlocalamt", e_lqdlocalamt);
			}
			// 应收/应付金额本位币
			bill.set("liquidationlocalamt", liquidationlocalamt);



		}

	}

	/**
	 * True when the target entity name contains "ap_" anywhere, not only as a prefix.
	 */
	public boolean isAp() {
		if (targetEntityNumber.contains("ap_")) {
			return true;
		}
		return false;
	}
}
