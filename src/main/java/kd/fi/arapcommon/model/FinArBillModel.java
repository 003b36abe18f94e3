/*
 * Fills the financial receivable bill model with its field keys for entry, base quantity, and
 * header and entry settlement and lock amounts.
 */
package kd.fi.arapcommon.model;

/**
 * 财务应收单元模型
 */
public class FinArBillModel extends FinBillModel {

	public FinArBillModel() {
		entityKey = "ar_finarbill";
		// 明细分录
		ENTRY = "entry";
		ENTRY_PK = "entry.id";
		// 基本单位数量
		E_BASEUNITQTY = "e_baseunitqty";
		// 结算：表头本位币价税合计、未结算/已结算本位币金额
		HEAD_PRICETAXTOTALLOC = "reclocalamt";
		HEAD_UNSETTLELOCALAMT = "unsettlelocalamt";
		HEAD_SETTLELOCALAMT = "settlelocalamt";
		// 结算：明细本位币价税合计、已结算/未结算金额及本位币、已锁定/未锁定金额
		E_PRICETAXTOTALLOC = "e_reclocalamt";
		// Entry amount keys carry the e_ prefix, whereas the payable model has no prefix for
		// these.
		E_SETTLEDAMT = "e_settledamt";
		E_SETTLEDLOCALAMT = "e_settledlocalamt";
		E_UNSETTLEAMT = "e_unsettleamt";
		E_UNSETTLELOCALAMT = "e_unsettlelocalamt";
		E_LOCKEDAMT = "e_lockedamt";
		E_UNLOCKAMT = "e_unlockamt";
	}
}
