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
	}
}
