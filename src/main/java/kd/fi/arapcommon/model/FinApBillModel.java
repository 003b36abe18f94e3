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
	}
}
