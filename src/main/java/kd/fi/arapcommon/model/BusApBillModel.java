/*
 * Sets the estimated payable bill's entity key and its entry, entry key and base-quantity field
 * names.
 */
package kd.fi.arapcommon.model;

/**
 * 暂估应付单(业务应付单)元模型
 */
public class BusApBillModel extends BillModel {

	public BusApBillModel() {
		entityKey = "ap_busbill";
		// 明细分录
		ENTRY = "entry";
		ENTRY_PK = "entry.id";
		// 基本单位数量
		E_BASEUNITQTY = "e_baseunitqty";
	}
}
