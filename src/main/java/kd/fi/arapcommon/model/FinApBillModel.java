/*
 * Fills the financial payable bill model with its field keys: entry, base quantity, and the header
 * and entry settlement, unsettled and locked amounts.
 */
package kd.fi.arapcommon.model;

/**
 * 财务应付单元模型
 */
public class FinApBillModel extends FinBillModel {

	public FinApBillModel() {
		entityKey = "ap_finapbill";
		// 明细分录
		ENTRY = "detailentry";
		ENTRY_PK = "detailentry.id";
		// 基本单位数量
		E_BASEUNITQTY = "e_baseunitqty";
		// 结算：表头本位币价税合计、未结算/已结算本位币金额
		HEAD_PRICETAXTOTALLOC = "pricetaxtotalbase";
		// Header keys carry the base suffix, unlike the receivable model's localamt names.
		HEAD_UNSETTLELOCALAMT = "unsettleamountbase";
		HEAD_SETTLELOCALAMT = "settleamountbase";
		// 结算：明细本位币价税合计、已结算/未结算金额及本位币、已锁定/未锁定金额
		E_PRICETAXTOTALLOC = "e_pricetaxtotalbase";
		E_SETTLEDAMT = "settledamt";
		E_SETTLEDLOCALAMT = "settledamtbase";
		E_UNSETTLEAMT = "unsettleamt";
		E_UNSETTLELOCALAMT = "unsettleamtbase";
		E_LOCKEDAMT = "lockedamt";
		E_UNLOCKAMT = "unlockamt";
	}
}
