package kd.fi.arapcommon.model;

/**
 * 财务应收/应付单元模型
 *
 */
public class FinBillModel extends FinRevModel {

	/**
	 * This class never assigns a key here, so it stays null unless a caller sets it.
	 */
	public String HEAD_ISTRANSFER = null;
	/**
	 * 关联付款
	 */
	public String HEAD_SETTLERELATIONS = "settlerelations";

	/**
	 * 抵销付款
	 */
	public String HEAD_RELATIONPAY = "relationpay";

	/**
	 * 核销回写
	 */
	public String HEAD_WRITEBACKBILL = "writebackbill";

	/**
	 * 抵销侧源单类型
	 */
	@Deprecated
	public String HEAD_WOFFSOURCEBILLTYPE = "woffsourcebilltype";

	/**
	 * 调整金额
	 */
	public String HEAD_ADJUSTAMOUNT = "adjustamount";

	/**
	 * 调整本位币金额
	 */
	public String HEAD_ADJUSTLOCALAMT = "adjustlocalamt";

	/**
	 * 调整类型
	 */
	public String HEAD_ADJUSTTYPE = "adjusttype";

	/**
	 * 单据体调整金额
	 */
	public String E_ADJUSTAMOUNT = "e_adjustamount";

	/**
	 * 单据体调整本位币金额
	 */
	public String E_ADJUSTLOCALAMT = "e_adjustlocalamt";

	/**
	 * Runs after the superclass constructors and overrides their null keys with this bill's keys.
	 * entityKey is not set here. Keep the keys exactly as written: some entry keys have no "e_"
	 * prefix ("taxrateid", "corebillid", "project"). The plan-entry id and row number are dotted
	 * paths ("planentity.id", "planentity.seq"), while the other plan fields are bare keys.
	 */
	public FinBillModel() {

		// 到期日
		HEAD_DUEDATE = "duedate";
		// 收支条件
		HEAD_PAYCOND = "paycond";
		// 部门
		HEAD_DEPARTMENT = "department";
		// 结算方式
		HEAD_SETTLEMENTTYPE = "settlementtype";
		// 结算状态
		HEAD_SETTLESTATUS = "settlestatus";
		// 税额
		HEAD_TAX = "tax";
		// 本位币税额
		HEAD_TAXLOCAMT = "taxlocamt";
		// 未核销金额
		HEAD_UNVERIFYAMOUNT = "unverifyamount";
		// 未结算金额
		HEAD_UNSETTLEAMOUNT = "unsettleamount";
		// 未开票金额
		HEAD_UNINVOICEDAMT = "uninvoicedamt";
		// 已结算金额
		HEAD_SETTLEAMOUNT = "settleamount";
		// 是否已生效
		HEAD_ISPERIOD = "isperiod";
		// 影像号
		HEAD_IMAGENO = "imageno";
		// 是否归档
		HEAD_ISARCHIVE = "isarchive";
		// 是否含税
		HEAD_ISINCLUDETAX = "isincludetax";
		// 是否进项部分含税
		HEAD_ISINTERTAX = "isintertax";
		// 是否外币进项部分含税
		HEAD_ISINTERTAXFX = "isintertaxfx";
		// 税额舍入规则
		HEAD_TAXROUNDRULE = "taxroundrule";
		// 是否外币录入
		HEAD_ISFX = "isfx";
		// 是否价税合计录入
		HEAD_ISPRICETOTAL = "ispricetotal";
		// 是否外币价税合计
		HEAD_ISFXPRICETAXTOTAL = "isfxpricetaxtotal";
		// 拆分方案
		HEAD_SPLITSCHEME = "splitscheme";

		// 基本单位
		E_BASEUNIT = "e_baseunit";
		// 税码
		E_TAXCODE = "e_taxcode";
		// 税率
		E_TAXRATEID = "taxrateid";
		// 税额
		E_TAX = "e_tax";
		// 本位币税额
		E_TAXLOCALAMT = "e_taxlocalamt";
		// 核心单据内码
		E_COREBILLID = "corebillid";
		// 核心单据分录内码
		E_COREBILLENTRYID = "corebillentryid";
		// 固定核销锁定
		E_FIXLOCKEDAMT = "e_fixlockedamt";
		// 固定已结算
		E_FIXSETTLEEDAMT = "e_fixsettleedamt";
		// 项目
		E_PROJECT = "project";
		//已开票金额
		E_INVOICEDAMT = "e_invoicedamt";
		//未开票金额
		E_UNINVOICEDAMT = "e_uninvoicedamt";
		// 合同
		E_CONTRACT = "e_contract";

		// ************************单据体-付款协议****************************
		/** 付款协议页 */
		P_ENTRY = "planentity";
		/** 付款协议页行内码 */
		P_ENTRY_PK = "planentity.id";
		/** 付款协议页行序号 */
		P_SEQ = "planentity.seq";
		/** 计划到期日 */
		P_PLANDUEDATE = "planduedate";
		/** 计划款项类型 */
		P_PLANSETTLETYPE = "plansettletype";
		/** 计划应结金额 */
		P_PLANPRICETAX = "planpricetax";
		/** 计划应结金额本位币 */
		P_PLANPRICETAXLOC = "planpricetaxloc";
		/** 计划未结原币金额 */
		P_UNPLANSETTLEAMT = "unplansettleamt";
		/** 计划未结本位币金额 */
		P_UNPLANSETTLELOCAMT = "unplansettlelocamt";
		/** 计划已结算原币金额 */
		P_PLANSETTLEDAMT = "plansettledamt";
		/** 计划已结算本位币金额 */
		P_PLANSETTLEDLOCAMT = "plansettledlocamt";
		/** 计划未锁金额 */
		P_UNPLANLOCKAMT = "unplanlockamt";
		/** 计划已锁定金额 */
		P_PLANLOCKEDAMT = "planlockedamt";
		/** 计划备注 */
		P_PLANREMARK = "planremark";
		/** 制单人 */
		P_CREATOR = "p_creator";
		/** 制单时间 */
		P_CREATETIME = "p_createtime";
		/** 修改人 */
		P_MODIFIER = "p_modifier";
		/** 修改时间 */
		P_MODIFYTIME = "p_modifytime";

	}
}
