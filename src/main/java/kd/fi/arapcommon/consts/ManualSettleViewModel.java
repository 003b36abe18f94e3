/*
 * Holds the string keys used by the manual settlement view: control keys for the query, toolbar,
 * scheme and result panels, the entity numbers of the payable, receivable, payment, receipt and
 * related bills, and the field keys of the two result grids. Main-side field keys are bare names
 * such as billno. The matching counterpart keys carry an asst_ prefix, so a column on either side
 * can be told apart by its key alone.
 */
package kd.fi.arapcommon.consts;

/**
 * Every member is a public static final String, so the class is only a namespace. Values are
 * matched as exact keys, so changing one changes which control, entity or field it refers to.
 */
public class ManualSettleViewModel {

    // 查询面板
    public static final String QUERYPANEL = "querypanel";
    // 工具栏主面板
    public static final String TOOLBARPANEL = "toolbarpanel";
    // 工具栏
    public static final String TOOLBAR = "toolbarap";
    // 结算关系
    public static final String SETTLERELATION = "settlerelation";
    // 结算参数
    public static final String SETTLEPARAM = "settleparam";
    // 方案选择
    public static final String SCHEMENAME = "schemename";
    // 结算控制
    public static final String SCHEMEPANEL = "schemepanel";
    // 主标快速筛选过滤条件面板
    public static final String MAINFILTERGRID = "mainfiltergrid";
    // 对标快速筛选过滤条件面板
    public static final String ASSTFILTERGRID = "asstfiltergrid";
    // 主标筛选面板
    public static final String ADV_MAINBILL = "adv_mainbill";
    // 对标筛选面板
    public static final String ADV_ASSTBILL = "adv_asstbill";
    // 主标表名
    public static final String MAINNAMELABEL = "mainnamelabel";
    // 对标表名
    public static final String ASSTNAMELABEL = "asstnamelabel";
    // 查询按钮
    public static final String BTN_QUERY = "btnquery";
    // 工具栏——保存
    public static final String BTN_SAVE = "btnsave";
    // 工具栏-结算
    public static final String SETTLE = "settle";
    // 工具栏-反结算
    public static final String RESETTLE = "resettle";
    // 工具栏-对冲结算
    public static final String CLEARING = "clearing";
    // 工具栏-刷新
    public static final String REFRESH = "refresh";
    // 查询结果-当次结算
    public static final String VIEWCURRENT = "viewcurrent";
    // 查询结果-历史结算
    public static final String VIEWHISTORY = "viewhistory";
    // 设置对标主业务对象相同
    public static final String ASSTMAINSAME = "asstmainsame";
    // 设置匹配条件
    public static final String MATCHCONDITION = "matchcondition";
    // 内容面板
    public static final String COONTENTPANEL = "contentpanel";
    // 进度条面板
    public static final String PAGEDISPLAY = "pagedisplay";
    // 优先结算自身往来
    public static final String SETTLESELFFIRST = "settleselffirst";
    // 查询结果分录面板
    public static final String GRIDPANEL = "gridpanel";
    // 主对标-汇总
    public static final String SUMMARY_MAIN = "summary_main";
    /**
     * Counterpart-side summary key, paired with SUMMARY_MAIN above; the two differ only by their
     * suffix.
     */
    public static final String SUMMARY_ASST = "summary_asst";

    // 应付单
    public static final String FINAPBILL = "ap_finapbill";

    // 付款单
    public static final String PAYBILL = "cas_paybill";

    // 已付单
    public static final String PAIDBILL = "ap_paidbill";

    // 应收单
    public static final String FINARBILL = "ar_finarbill";

    // 收款单
    public static final String RECBILL = "cas_recbill";

    // 坏账损失单
    public static final String LOSSBILL = "ar_baddebtlossbill";

    // 已收单
    public static final String RECEDBILL = "ar_receivedbill";

    // 清算单
    public static final String LIQUIDATIONBILL = "ar_liquidation";

    // 应付单和已付单
    public static final String AP_ID = "id";

    /**
     * Bill-header keys of the main grid: id, number, business date, bill type, counterparty type
     * and name, currency, exchange rate and the header price-and-tax total.
     */
    public static final String AP_BILLNO = "billno";

    public static final String AP_BIZDATE = "bizdate";

    public static final String AP_BILLTYPE = "billtype";

    public static final String AP_ASSTACTTYPE = "asstacttype";

    public static final String AP_ASSTACTNAME = "asstactname";

    public static final String AP_CURRENCY = "currency";

    public static final String AP_EXCHANGERATE = "exchangerate";

    public static final String AP_PRICETAXTOTAL = "pricetaxtotal";

    /**
     * Detail-entry keys of the main grid. e_pricetaxtotal is the entry-level total and is kept
     * apart from the header total pricetaxtotal by its e_ prefix.
     */
    public static final String AP_ENTRYID = "entryid";

    public static final String AP_MATERIAL = "material";

    public static final String AP_EXPENSEITEM = "expenseitem";

    public static final String AP_E_PRICETAXTOTAL = "e_pricetaxtotal";

    // 未结算金额
    public static final String AP_UNSETTLEAMT = "unsettleamt";

    // 本次结算金额
    public static final String AP_CURSETTLEAMT = "cursettleamt";

    // 对标单据
    public static final String ASST_BILL = "asstbill";

    /**
     * Counterpart grid keys mirror the main ones with an asst_ prefix. asst_amount and
     * asst_e_amount play the roles of the header and entry totals.
     */
    public static final String ASST_ID = "asst_id";

    public static final String ASST_BILLNO = "asst_billno";

    public static final String ASST_BIZDATE = "asst_bizdate";

    public static final String ASST_ASSTACTTYPE = "asst_asstacttype";

    public static final String ASST_ASSTACTNAME = "asst_asstactname";

    public static final String ASST_CURRENCY = "asst_currency";

    public static final String ASST_EXCHANGERATE = "asst_exchangerate";

    public static final String ASST_AMOUNT = "asst_amount";

    public static final String ASST_ENTRYID = "asst_entryid";

    /**
     * The constant names carry an E_ part, but the values asst_material and asst_expenseitem have
     * no e_, and the value is what identifies the field.
     */
    public static final String ASST_E_MATERIAL = "asst_material";

    public static final String ASST_E_EXPENSEITEM = "asst_expenseitem";

    public static final String ASST_E_AMOUNT = "asst_e_amount";

    /**
     * Unsettled amount on the counterpart side, matched with AP_UNSETTLEAMT on the main side.
     */
    public static final String ASST_UNSETTLEAMT = "asst_unsettleamt";

    // 本次结算金额
    public static final String ASST_CURSETTLEAMT = "asst_cursettleamt";

    // 主标单据
    public static final String MAIN_BILL = "mainbill";

}
