/*
 * Holds, per instance, the metadata field keys that code uses to address a bill's header, main
 * entry, payment-plan entry and cost-allocation entry. Every key is a public, non-final String.
 * The base class sets only shared keys such as "id", "org", "billno", "billstatus", the currency
 * and exchange-rate keys and the creator and auditor keys, and leaves the rest null. Subclass
 * constructors assign the keys their bill has; Java runs these field initializers before a
 * subclass constructor body, so those assignments override the base defaults. A key still null on
 * an instance means that model names no field for it, and code passing it on as a field name
 * passes null.
 */
package kd.fi.arapcommon.model;

/**
 * ar、ap、cas模块单据元模型基类,定义了单据通用字段主键
 *
 */
public abstract class BillModel {

	/**
	 * Entity key of the bill this model describes. It is null here and set by a subclass
	 * constructor, as RevCfmBillModel does with "ar_revcfmbill". Reading it from a model whose
	 * constructor never assigns it yields null.
	 */
	protected String entityKey = null;

	// ************** 基础通用字段
	/**
	 * 单据主键
	 */
	public String HEAD_PK = "id";
	/**
	 * 业务单元
	 */
	public String HEAD_ORG = "org";
	/**
	 * 单据编码
	 */
	public String HEAD_BILLNO = "billno";
	/**
	 * 单据类型
	 */
	public String HEAD_BILLTYPE = null;
	/**
	 * @deprecated 业务类型临时字段
	 */
	@Deprecated
	public String HEAD_BIZTYPE_TEMP = null;
	/**
	 * 业务类型
	 */
	public String HEAD_BIZTYPEF7 = null;
	/**
	 * 业务类型字段
	 */
	public String HEAD_BIZTYPE = null;
	/**
	 * 业务日期
	 */
	public String HEAD_BIZDATE = null;
	/**
	 * 到期日
	 */
	public String HEAD_DUEDATE = null;
	/**
	 * 记账日期
	 */
	public String HEAD_BOOKDATE = null;
	/**
	 * 往来对象类型
	 */
	public String HEAD_ASSTACTTYPE = null;
	/**
	 * 往来对象
	 */
	public String HEAD_ASSTACT = null;
	/**
	 * 付款组织
	 */
	public String HEAD_PAYORG = null;
	/**
	 * 收款组织
	 */
	public String HEAD_RECORG = null;
	/**
	 * 付款方式
	 */
	public String HEAD_PAYMODE = null;
	/**
	 * 收支条件
	 */
	public String HEAD_PAYCOND = null;
	/**
	 * 结算方式
	 */
	public String HEAD_SETTLEMENTTYPE = null;
	/**
	 * 收支属性
	 */
	public String HEAD_PAYPROPERTY = null;
	/**
	 * 部门
	 */
	public String HEAD_DEPARTMENT = null;
	/**
	 * 状态
	 */
	public String HEAD_BILLSTATUS = "billstatus";
	/**
	 * 备注
	 */
	public String HEAD_REMARK = null;
	/**
	 * 是否调整单
	 */
	public String HEAD_ISADJUST = null;
	/**
	 * 收票对象
	 */
	public String HEAD_RECESUPPLIERID="receivingsupplierid";
	/**
	 * 开票对象
	 */
	public String HEAD_PAYCUSTOMERID="paymentcustomerid";
	/**
	 * 结算状态
	 */
	public String HEAD_SETTLESTATUS = null;
	/**
	 * 核销状态
	 */
	public String HEAD_VERIFYSTATUS = null;
	/**
	 * 已核销金额
	 */
	public String HEAD_HADWRITTENOFF = null;
	/**
	 * 是否核销
	 */
	public String HEAD_ISWRITTENOFF = null;
	/**
	 * 发票号
	 */
	public String HEAD_INVOICENO = null;
	/**
	 * 发票代码
	 */
	public String HEAD_INVOICECODE = null;
	/**
	 * 币种
	 */
	public String HEAD_CURRENCY = "currency";
	/**
	 * 汇率表
	 */
	public String HEAD_EXRATETABLE = "exratetable";
	/**
	 * 汇率表日期
	 */
	public String HEAD_EXRATEDATE = "exratedate";
	/**
	 * 汇率类型
	 */
	public String HEAD_QUOTATION = "quotation";
	/**
	 * 汇率
	 */
	public String HEAD_EXCHANGERATE = "exchangerate";
	/**
	 * 本位币
	 */
	public String HEAD_BASECURRENCY = "basecurrency";// 本位币
	/**
	 * 原币金额
	 */
	public String HEAD_AMOUNT = null;
	/**
	 * 本位币金额
	 */
	public String HEAD_LOCALAMT = null;
	/**
	 * 税额
	 */
	public String HEAD_TAX = null;
	/**
	 * 本位币税额
	 */
	public String HEAD_TAXLOCAMT = null;
	/**
	 * 价税合计
	 */
	public String HEAD_PRICETAXTOTAL = null;
	/**
	 * 价税合计本位币
	 */
	public String HEAD_PRICETAXTOTALLOC = null;
	/**
	 * 未核销金额
	 */
	public String HEAD_UNVERIFYAMOUNT = null;
	/**
	 * 未结算金额
	 */
	public String HEAD_UNSETTLEAMOUNT = null;
	/**
	 * 本位币未结算金额
	 */
	public String HEAD_UNSETTLELOCALAMT = null;
	/**
	 * 已结算金额
	 */
	public String HEAD_SETTLEAMOUNT = null;
	/**
	 * 本位币已结算金额
	 */
	public String HEAD_SETTLELOCALAMT = null;
	/**
	 * 已开票金额
	 */
	public String HEAD_INVOICEDAMT = null;
	/**
	 * 未开票金额
	 */
	public String HEAD_UNINVOICEDAMT = null;
	/**
	 * 采购组织
	 */
	public String HEAD_PURORG = null;
	/**
	 * 采购部门
	 */
	public String HEAD_PURDEPT = null;
	/**
	 * 采购员
	 */
	public String HEAD_PURCHASER = null;
	/**
	 * 销售组织
	 */
	public String HEAD_SALESORG = null;
	/**
	 * 销售部门
	 */
	public String HEAD_SALESGROUP = null;
	/**
	 * 销售员
	 */
	public String HEAD_SALESMAN = null;
	/**
	 * 单位来源类型
	 */
	public String HEAD_UNITSRCTYPE = null;
	/**
	 * 制单人
	 */
	public String HEAD_CREATOR = "creator";
	/**
	 * 制单时间
	 */
	public String HEAD_CREATETIME = "createtime";
	/**
	 * 修改人
	 */
	public String HEAD_MODIFIER = "modifier";
	/**
	 * 修改时间
	 */
	public String HEAD_MODIFYTIME = "modifytime";
	/**
	 * 最近更新人
	 */
	public String HEAD_LASTUPDATEUSER = null;
	/**
	 * 最近更新时间
	 */
	public String HEAD_LASTUPDATETIME = null;
	/**
	 * 审核人
	 */
	public String HEAD_AUDITOR = "auditor";
	/**
	 * 审核通过日期
	 */
	public String HEAD_AUDITDATE = "auditdate";
	/**
	 * 是否已生效
	 */
	public String HEAD_ISPERIOD = null;
	/**
	 * 是否凭证
	 */
	public String HEAD_ISVOUCHER = null;
	/**
	 * 源单来源
	 */
	public String HEAD_SOURCEBILLTYPE = null;
	/**
	 * 源单主键
	 */
	public String HEAD_SOURCEBILLID = null;
	/**
	 * 源单编号
	 */
	public String HEAD_SOURCEBILLNO = null;
	/**
	 * 费用分配来源(应收单)
	 */
	public String HEAD_BILLSRCTYPE = null;
	/**
	 * 是否归档
	 */
	public String HEAD_ISARCHIVE = null;
	/**
	 * 影像编号
	 */
	public String HEAD_IMAGENO = null;
	/**
	 * 结算版本号
	 */
	public String HEAD_SETTLE_VERSION = "settleversion";
	/**
	 * 是否外币录入
	 */
	public String HEAD_ISFX = null;
	/**
	 * 是否含税
	 */
	public String HEAD_ISINCLUDETAX = null;
	/**
	 * 是否价税合计录入
	 */
	public String HEAD_ISPRICETOTAL = null;
	/**
	 * 是否外币价税合计
	 */
	public String HEAD_ISFXPRICETAXTOTAL = null;
	/**
	 * 是否进项部分含税
	 */
	@Deprecated
	public String HEAD_ISINTERTAX = null;
	/**
	 * 是否外币进项部分含税
	 */
	@Deprecated
	public String HEAD_ISINTERTAXFX = null;
	/**
	 * 税额舍入规则
	 */
	@Deprecated
	public String HEAD_TAXROUNDRULE = null;
	/**
	 * 费用分配状态
	 */
	public String HEAD_ISEXPENSEALLOC = null;
	/**
	 * 整单分摊
	 */
	public String HEAD_ISWHOLEALLOC = null;
	/**
	 * 按百分比分摊
	 */
	public String HEAD_ALLOCATEBYPER = null;
	/**
	 * 拆分方案
	 */
	public String HEAD_SPLITSCHEME = null;

	// ************单据体基础通用字段
	/**
	 * 单据体
	 */
	public String ENTRY = null;
	/**
	 * 单据体主键
	 */
	public String ENTRY_PK = null;
	/**
	 * 行序号
	 */
	public String E_SEQ = null;
	/**
	 * 物料
	 */
	public String E_MATERIAL = null;
	/**
	 * 物料名称
	 */
	public String E_MATERIALNAME = null;
	/**
	 * 物料行类型
	 */
	public String E_LINETYPE = null;
	/**
	 * 物料版本
	 */
	public String E_MATERIALVERSION = "e_materialversion";
	/**
	 * 规格型号
	 */
	public String E_SPECTYPE = null;
	/**
	 * 辅助属性
	 */
	public String E_ASSISTANTATTR = null;
	/**
	 * 配置编码
	 */
	public String E_CONFIGUREDCODE = null;
	/**
	 * 跟踪号
	 */
	public String E_TRACKNUMBER = null;
	/**
	 * 费用项目
	 */
	public String E_EXPENSEITEM = null;
	/**
	 * 计量单位
	 */
	public String E_MEASUREUNIT = null;
	/**
	 * 基本单位
	 */
	public String E_BASEUNIT = null;
	/**
	 * 基本单位数量
	 */
	public String E_BASEUNITQTY = null;
	/**
	 * 单位换算率
	 */
	public String E_UNITCOEFFICIENT = null;
	/**
	 * 数量
	 */
	public String E_QUANTITY = null;
	/**
	 * 是否赠品
	 */
	public String E_ISPRESENT = null;
	/**
	 * 不含税单价
	 */
	public String E_UNITPRICE = null;
	/**
	 * 含税单价
	 */
	public String E_TAXUNITPRICE = null;
	/**
	 * 税码
	 */
	public String E_TAXCODE = null;
	/**
	 * 税率
	 */
	public String E_TAXRATEID = null;
	/**
	 * 税率
	 */
	public String E_TAXRATE = null;
	/**
	 * 增值税
	 */
	@Deprecated
	public String E_VATTAX = null;
	/**
	 * 购销-销项税额
	 */
	@Deprecated
	public String E_RECTAX = null;
	/**
	 * 购销-进项税额
	 */
	@Deprecated
	public String E_PAYTAX = null;
	/**
	 * 税额
	 */
	public String E_TAX = null;
	/**
	 * 本位币税额
	 */
	public String E_TAXLOCALAMT = null;
	/**
	 * 整单折扣方式
	 */
	public String E_DISCOUNTMODE = null;
	/**
	 * 整单折扣率
	 */
	public String E_DISCOUNTRATE = null;
	/**
	 * 整单折扣额
	 */
	public String E_DISCOUNTAMOUNT = null;
	/**
	 * 整单折扣额本位币
	 */
	public String E_DISCOUNTLOCALAMT = null;
	/**
	 * 实际不含税单价
	 */
	public String E_ACTUNITPRICE = null;
	/**
	 * 实际含税单价
	 */
	public String E_ACTTAXUNITPRICE = null;
	/**
	 * 原币金额
	 */
	public String E_AMOUNT = null;
	/**
	 * 本位币金额
	 */
	public String E_LOCALAMT = null;
	/**
	 * 价税合计
	 */
	public String E_PRICETAXTOTAL = null;
	/**
	 * 价税合计本位币
	 */
	public String E_PRICETAXTOTALLOC = null;
	/**
	 * 核心单据类型
	 */
	public String E_COREBILLTYPE = null;
	/**
	 * 核心单据编号
	 */
	public String E_COREBILLNO = null;
	/**
	 * 核心单据内码
	 */
	public String E_COREBILLID = null;
	/**
	 * 核心单据分录内码
	 */
	public String E_COREBILLENTRYID = null;
	/**
	 * 核心单据分录行号
	 */
	public String E_COREBILLENTRYSEQ = null;
	/**
	 * 核心合同来源单据类型
	 */
	public String E_CONBILLENTITY = null;
	/**
	 * 核心合同来源单据编号
	 */
	public String E_CONBILLNUMBER = null;
	/**
	 * 核心合同来源单据行序号
	 */
	public String E_CONBILLROWNUM = null;
	/**
	 * 合同内码
	 */
	public String E_CONTRACT = null;
	/**
	 * 合同单内码
	 */
	public String E_CONBILLID = null;
	/**
	 * 合同单分录内码
	 */
	public String E_CONBILLENTRYID = null;
	/**
	 * 项目内码
	 */
	public String E_PROJECT = null;
	/**
	 * 产品线
	 */
	public String E_PRODUCTLINE = "e_productline";
	/**
	 * 摘要
	 */
	public String E_REMARK = null;
	/**
	 * 制单人
	 */
	public String E_CREATOR = "e_creator";
	/**
	 * 制单时间
	 */
	public String E_CREATETIME = "e_createtime";
	/**
	 * 修改人
	 */
	public String E_MODIFIER = "e_modifier";
	/**
	 * 修改时间
	 */
	public String E_MODIFYTIME = "e_modifytime";
	/**
	 * 源单单据内码
	 */
	public String E_SOURCEBILLID = null;
	/**
	 * 源单分录内码
	 */
	public String E_SOURCEBILLENTRYID = null;
	/**
	 * 已核销数量
	 */
	public String E_VERIFIEDQTY = null;
	/**
	 * 未核销数量
	 */
	public String E_UNVERIFYQTY = null;
	/**
	 * 已核销金额
	 */
	public String E_VERIFIEDAMT = null;
	/**
	 * 未核销金额
	 */
	public String E_UNVERIFYAMT = null;
	/**
	 * 核销锁定金额
	 */
	public String E_LOCKEDAMT = null;
	/**
	 * 可核销锁定金额
	 */
	public String E_UNLOCKAMT = null;
	/**
	 * 固定核销锁定金额
	 */
	public String E_FIXLOCKEDAMT = null;
	/**
	 * 固定核销已结算金额
	 */
	public String E_FIXSETTLEEDAMT = null;
	/**
	 * 已结算原币金额
	 */
	public String E_SETTLEDAMT = null;
	/**
	 * 已结算本位币金额
	 */
	public String E_SETTLEDLOCALAMT = null;
	/**
	 * 未结算原币金额
	 */
	public String E_UNSETTLEAMT = null;
	/**
	 * 未结算本位币金额
	 */
	public String E_UNSETTLELOCALAMT = null;
	/**
	 * 已开票金额
	 */
	public String E_INVOICEDAMT = null;
	/**
	 * 已开票本位币金额
	 */
	public String E_INVOICEDLOCAMT = null;
	/**
	 * 未开票金额
	 */
	public String E_UNINVOICEDAMT = null;
	/**
	 * 未开票本位币金额
	 */
	public String E_UNINVOICEDLOCAMT = null;
	/**
	 * 开票发票代码
	 */
	public String E_INVOICECODE = null;
	/**
	 * 开票发票号码
	 */
	public String E_INVOICENO = null;
	/**
	 * 未开票数量
	 */
	public String E_UNINVOICEDQTY = null;
	/**
	 * 已开票数量
	 */
	public String E_INVOICEDQTY = null;
	/**
	 * 抵扣比例
	 */
	public String E_DEDUCTIBLERATE = null;
	/**
	 * 当期可抵扣金额
	 */
	public String E_CURDEDUCTIBLEAMT = null;
	/**
	 * 进项成本法转出金额
	 */
	public String E_INTERCOSTAMT = null;
	/**
	 * 是否农产品
	 */
	public String E_FARMPRODUCTS = null;

	// ************************单据体-开票/收票及收发货单位************************
	/**
	 * 开票单位
	 */
	public String E_INVCUSTOMERID = "e_invoicecustomerid";
	/**
	 * 发货单位
	 */
	public String E_DELIVERCUSTOMERID = "e_delivercustomerid";
	/**
	 * 收票单位
	 */
	public String E_INVSUPPLIERID = "e_invoicesupplierid";
	/**
	 * 收货单位
	 */
	public String E_DELIVERSUPPLIERID = "e_deliversupplierid";

	// ************************单据体-付款协议****************************
	/**
	 * 付款协议页
	 */
	public String P_ENTRY = null;
	/**
	 * 付款协议页行内码
	 */
	public String P_ENTRY_PK = null;
	/**
	 * 付款协议页行序号
	 */
	public String P_SEQ = null;
	/**
	 * 计划到期日
	 */
	public String P_PLANDUEDATE = null;
	/**
	 * 计划款项类型
	 */
	public String P_PLANSETTLETYPE = null;
	/**
	 * 计划应结金额
	 */
	public String P_PLANPRICETAX = null;
	/**
	 * 计划应结金额本位币
	 */
	public String P_PLANPRICETAXLOC = null;
	/**
	 * 计划未结原币金额
	 */
	public String P_UNPLANSETTLEAMT = null;
	/**
	 * 计划未结本位币金额
	 */
	public String P_UNPLANSETTLELOCAMT = null;
	/**
	 * 计划已结算原币金额
	 */
	public String P_PLANSETTLEDAMT = null;
	/**
	 * 计划已结算本位币金额
	 */
	public String P_PLANSETTLEDLOCAMT = null;
	/**
	 * 计划未锁金额
	 */
	public String P_UNPLANLOCKAMT = null;
	/**
	 * 计划已锁定金额
	 */
	public String P_PLANLOCKEDAMT = null;
	/**
	 * 计划备注
	 */
	public String P_PLANREMARK = null;
	/**
	 * 制单人
	 */
	public String P_CREATOR = null;
	/**
	 * 制单时间
	 */
	public String P_CREATETIME = null;
	/**
	 * 修改人
	 */
	public String P_MODIFIER = null;
	/**
	 * 修改时间
	 */
	public String P_MODIFYTIME = null;

	// ************************单据体-费用分摊**************************
	/**
	 * 费用分摊页
	 */
	public String A_ENTRY = null;
	/**
	 * 费用分摊页行内码
	 */
	public String A_ENTRY_PK = null;
	/**
	 * 费用分摊页行序号
	 */
	public String A_SEQ = null;
	/**
	 * 费用项目
	 */
	public String A_EXPENSEITEM = null;
	/**
	 * 分摊费用中心
	 */
	public String A_COSTCENTER = null;
	/**
	 * 分摊百分比
	 */
	public String A_ALLOCATIONPER = null;
	/**
	 * 分摊原币金额
	 */
	public String A_ALLOCATIONAMT = null;
	/**
	 * 分摊本位币金额
	 */
	public String A_LOCALAMT = null;
	/**
	 * 分摊源单单据体id
	 */
	public String A_SRCENTRYID = null;
	/**
	 * 分摊源单单据ID
	 */
	public String A_SRCBILLID = null;
	/**
	 * 制单人
	 */
	public String A_CREATOR = null;
	/**
	 * 制单时间
	 */
	public String A_CREATETIME = null;
	/**
	 * 修改人
	 */
	public String A_MODIFIER = null;
	/**
	 * 修改时间
	 */
	public String A_MODIFYTIME = null;

}
