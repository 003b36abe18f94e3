/*
 * Supplies the field keys for the revenue confirmation bill. It adds header and entry keys for
 * confirmation rate, amount, way and inventory cost, and its constructor fills inherited keys that
 * start out null. Entry value keys use the "e_" prefix, while the entry's id and row number are
 * addressed by path under "entry".
 */
package kd.fi.arapcommon.model;

/**
 * 收入确认单元模型
 *
 */
public class RevCfmBillModel extends FinRevModel {

	/**
	 * Header-level confirmation keys. Rate, amount and inventory cost have entry-level twins
	 * below; local amount and confirmation way do not.
	 */
	public String HEAD_CONFIRMRATE = "confirmrate";
	public String HEAD_CONFIRMAMT = "confirmamt";
	public String HEAD_CONFIRMLOCAMT = "confirmlocamt";
	public String HEAD_CONFIRMWAY = "confirmway";
	public String HEAD_INVENTORYCOST = "inventorycost";

	/**
	 * Entry-level keys; E_CONFIRMQTY has no header counterpart.
	 */
	public String E_CONFIRMRATE = "e_confirmrate";
	public String E_CONFIRMAMT = "e_confirmamt";
	public String E_CONFIRMQTY = "e_confirmqty";
	public String E_INVENTORYCOST = "e_inventorycost";

	public RevCfmBillModel() {
		// Sets the entity key first, then replaces inherited defaults. For example,
		// HEAD_UNVERIFYAMOUNT becomes "unverifyamt", not the "unverifyamount" that FinBillModel
		// assigns.
		entityKey = "ar_revcfmbill";
		// 收款组织
		HEAD_RECORG = "recorg";

		// 单据类型
		HEAD_BILLTYPE = "billtype";

		// 未确认金额
		HEAD_UNVERIFYAMOUNT = "unverifyamt";

		// 本位币金额
		HEAD_LOCALAMT = "localamt";

		// 销售组织
		HEAD_SALESORG = "salesorg";

		// 销售部门
		HEAD_SALESGROUP = "salesgroup";

		// 销售员
		HEAD_SALESMAN = "salesman";

		// ===========单据体==============
		ENTRY = "entry";
		// 单据体行Id
		ENTRY_PK = "entry.id";

		// 行号
		E_SEQ = "entry.seq";

		// 物料id
		E_MATERIAL = "e_material";

		// 费用项目
		E_EXPENSEITEM = "e_expenseitem";

		// 计量单位
		E_MEASUREUNIT = "e_measureunit";

		// 基本单位
		E_BASEUNIT = "e_baseunitid";

		// 单位换算率
		E_UNITCOEFFICIENT = "e_unitcoefficient";

		// 数量
		E_QUANTITY = "e_quantity";

		// 不含税单价
		E_UNITPRICE = "e_unitprice";

		// 是否赠品
		E_ISPRESENT = "e_ispresent";

		// 折扣方式
		E_DISCOUNTMODE = "e_discountmode";

		// 折扣百分比
		E_DISCOUNTRATE = "e_discountrate";

		// 折扣金额
		E_DISCOUNTAMOUNT = "e_discountamount";

		// 实际不含税单价
		E_ACTUNITPRICE = "e_actunitprice";

		// 实际含税单价
		E_ACTTAXUNITPRICE = "e_acttaxunitprice";

		// 本位币金额
		E_LOCALAMT = "e_localamt";

		// 核心单据类型
		E_COREBILLTYPE = "e_corebilltype";

		// 核心单据编号
		E_COREBILLNO = "e_corebillno";

		// 核心单据行序号
		E_COREBILLENTRYSEQ = "e_corebillentryseq";

		// 核心单据id
		E_COREBILLID = "e_corebillid";

		// 核心单据分录id
		E_COREBILLENTRYID = "e_corebillentryid";

		// 上一单据id
		E_SOURCEBILLID = "e_sourcebillid";

		// 上一单据分录id
		E_SOURCEBILLENTRYID = "e_sourcebillentryid";

		// 已核销数量
		E_VERIFIEDQTY = "e_verifiedqty";

		// 未核销数量
		E_UNVERIFYQTY = "e_unverifyqty";

		// 已核销金额
		E_VERIFIEDAMT = "e_verifiedamt";

		// 未核销金额
		E_UNVERIFYAMT = "e_unverifyamt";
	}

}
