/*
 * Turns a payable bill with a nonzero premium amount into retention bills of the same entity type.
 * The source is pushed through a conversion rule, and each generated bill is reshaped: its line
 * type is set, zero-amount detail rows are dropped, its payment plan is rebuilt or rounded, and
 * upstream references are copied from the source's first detail row. Under the new settlement
 * scheme, each plan row is then split across the source plan rows' unlocked amounts. All bills are
 * saved together; if the org's auto-audit parameter is on, the saved ones are submitted and then
 * audited. addAssertResult turns any failed step into a business exception, which stops the chain.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitService;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;

/**
 * 处理应付单，做应付转质保金
 */
public class APremiumConvertServiceHelper {

    /**
     * Only the submit and audit failure branches of addAssertResult write to this log.
     */
    private static final Log logger = LogFactory.getLog(APremiumConvertServiceHelper.class);

    public static void pushAndSave(DynamicObject apFinBill) {
        BigDecimal premiumAmt = apFinBill.getBigDecimal("premiumamt");
        // A zero premium amount or a source that is already a retention bill ends the call with no
        // push, so a retention bill is never converted again.
        if(premiumAmt.compareTo(BigDecimal.ZERO) == 0 || apFinBill.getBoolean("ispremium")) return;
        // Nothing is saved, submitted or audited when the push yields no bills.
        DynamicObject[] premiumBills = BOTPHelper.push("ap_finapbill", "ap_finapbill", "742441181224392704", apFinBill, false);
        if (premiumBills.length > 0)
        {
            // Declared outside the loop so the unlocked amounts it holds are shared by all
            // generated bills.
            DynamicObject dbFinApBill = null;
            for (int i = 0; i < premiumBills.length; i++)
            {
                DynamicObject premiumBill = premiumBills[i];
                long orgId = premiumBill.getLong("org.id");
                // The per-org switch decides whether line types apply; when the bill type has a
                // default business type, every detail row gets that business type's default line
                // type.
                Boolean isLineType = LineTypeHelper.getParam(orgId,false);
                if (isLineType){
                    //获取业务类型
                    long billTypeId = premiumBill.getLong("billtypeid.id");
                    DynamicObject bizTypeDym = LineTypeHelper.getDefaultBizType(billTypeId);
                    if (bizTypeDym != null) {
                        premiumBill.set("biztype", bizTypeDym);
                        long lineTypeId = LineTypeHelper.getDefaultLineTypeId(bizTypeDym.getLong("id"));
                        DynamicObject lineType = LineTypeHelper.getLineTypebyId(lineTypeId);
                        DynamicObjectCollection entry = premiumBill.getDynamicObjectCollection("detailentry");
                        for (DynamicObject row : entry) {
                            row.set("linetype", lineType);
                        }
                    }
                }



                // The base currency precision, quotation and exchange rate are read once per bill.
                // They drive both the rounding of plan local amounts and getLocalAmt in the split
                // below.
                DynamicObject basecurrency = premiumBill.getDynamicObject("basecurrency");
                int baseamtprecision = basecurrency.getInt("amtprecision");
                String quotation = premiumBill.getString("quotation");
                BigDecimal exchange = premiumBill.getBigDecimal("exchangerate");
                //去掉0金额明细
                DynamicObjectCollection entries = premiumBill.getDynamicObjectCollection("detailentry");
                if (!ObjectUtils.isEmpty(entries))
                {
                    // Removing through the iterator lets rows be dropped while walking the
                    // collection; removing from the collection inside a for-each would break the
                    // iteration.
                    Iterator<DynamicObject> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject entry = iterator.next();
                        BigDecimal e_pricetaxtotal_entry = entry.getBigDecimal("e_pricetaxtotal");
                        if (e_pricetaxtotal_entry.compareTo(BigDecimal.ZERO) == 0) {
                            iterator.remove();
                        }
                    }
                }
                //计划拆分 根据转入单据的字段值做拆分
                DynamicObjectCollection premiumPlanEntries = premiumBill.getDynamicObjectCollection("planentity");
                // The scheme is matched after zero rows are removed, so the split only sees rows
                // that carry an amount.
                DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(premiumBill);

                if (splitScheme != null) {
                    //清空转出生成的计划数据
                    premiumPlanEntries.clear();
                    //解析维度关系（明细字段标识：计划字段标识）
                    Map<String, String> dimensionMappings = PlanSplitSchemeServiceHelper.getDimensionMapByScheme(splitScheme);
                    // 调用拆分算法生成计划数据
                    PlanSplitService splitService = new PlanSplitService(premiumBill, splitScheme);
                    List<PlanRowData> planRowDatas = splitService.execute();
                    // 生成计划的dy填充对象
                    for (int j = 0; j < planRowDatas.size(); j++) {
                        PlanRowData planRowData = planRowDatas.get(j);
                        DetailGroupData groupData = planRowData.getGroupData();
                        //对明细实体的维度信息Map
                        Map<String, Object> dimensionMap = groupData.getDimensionMap();
                        // 创建计划行填充对象
                        DynamicObject planEntry = new DynamicObject(
                                premiumPlanEntries.getDynamicObjectType());
                        // Plan rows are numbered from 1 in the order the split service returns
                        // them.
                        planEntry.set("seq", j + 1);
                        //维度匹配赋值
                        for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                            String detailKey = dimensionMapping.getKey();
                            String planKey = dimensionMapping.getValue();
                            // A detail key absent from the group's dimension map gives null, so
                            // that plan field is set to null.
                            Object dimensionValue = dimensionMap.get(detailKey);
                            planEntry.set(planKey, dimensionValue);
                        }
                        //按分组金额赋值计划金额
                        planEntry.set("planpricetax", groupData.getPriceTaxTotal());
                        planEntry.set("planpricetaxloc", groupData.getPriceTaxTotalLocal());
                        planEntry.set("unplansettleamt", groupData.getPriceTaxTotal());
                        planEntry.set("unplansettlelocamt", groupData.getPriceTaxTotalLocal());
                        planEntry.set("unplanlockamt",groupData.getPriceTaxTotal());
                        planEntry.set("planduedate", planRowData.getDueDate());
                        planEntry.set("plansettletype", premiumBill.get("settlementtype"));
                        //冻结状态置为未冻结
                        planEntry.set("e_freezestate", "unfreeze");
                        // 组装
                        premiumPlanEntries.add(planEntry);
                    }
                } else {
                    //没有拆分规则的也按精度做一个小数点处理
                    if(!ObjectUtils.isEmpty(premiumPlanEntries))
                    {
                        // Without a scheme the pushed plan rows are kept and only their local
                        // amounts are rounded to the base currency precision, e.g. 10.005 at
                        // precision 2 becomes 10.01.
                        for (DynamicObject planentity : premiumPlanEntries) {
                            planentity.set("planpricetaxloc", planentity.getBigDecimal("planpricetaxloc").setScale(baseamtprecision, RoundingMode.HALF_UP));
                            planentity.set("unplansettlelocamt", planentity.getBigDecimal("unplansettlelocamt").setScale(baseamtprecision, RoundingMode.HALF_UP));
                        }
                    }
                }
                DynamicObjectCollection entry = apFinBill.getDynamicObjectCollection("detailentry");
                // Requires the source bill to have at least one detail row; that first row's
                // references are applied to every retention detail row.
                DynamicObject srcEntry = entry.get(0);
                //上游单据信息
                String coreBillType = srcEntry.getString("corebilltype");
                Long srcCoreBillId = srcEntry.getLong("corebillid");
                String coreBillNo = srcEntry.getString("corebillno");
                Long coreBillEntryId = srcEntry.getLong("corebillentryid");
                Long conBillId = srcEntry.getLong("e_conbillid");
                Long conBillEntryId = srcEntry.getLong("e_conbillentryid");
                //把上游单据信息赋值到质保金单明细
                DynamicObjectCollection preBillEntrys = premiumBill.getDynamicObjectCollection("detailentry");
                // A zero core bill id means no upstream document, and the retention rows keep
                // whatever the push gave them; the contract ids below follow the same rule.
                if (srcCoreBillId != 0L)
                {
                    for (DynamicObject preBillEntry : preBillEntrys)
                    {
                        preBillEntry.set("corebilltype", coreBillType);
                        preBillEntry.set("corebillid", srcCoreBillId);
                        preBillEntry.set("corebillno", coreBillNo);
                        preBillEntry.set("corebillentryid", coreBillEntryId);
                    }
                }
                if (conBillId != 0L)
                {
                    for (DynamicObject preBillEntry : preBillEntrys) {
                        preBillEntry.set("e_conbillid", conBillId);
                        preBillEntry.set("e_conbillentryid", conBillEntryId);
                    }
                }
                // 新版结算方案下按源单计划未锁定金额重新分配计划
                int settleParam = ArApHelper.getApSettleParam(apFinBill.getLong("org.id"));
                // The redistribution only happens when the org's settlement parameter is 2 and the
                // source bill is not on the old settlement version.
                if (settleParam == 2 && !SettleVersionServiceHelper.isOldVersion(apFinBill)){
                    // 按照计划锁定金额的规则分配
                    List<DynamicObject> newPlanEntries= new ArrayList<>(1);
                    long sourceBillId = apFinBill.getLong("id");
                    // Unlocked amounts are read from the stored source bill, not from the
                    // passed-in object, once for all premium bills: what earlier bills took is
                    // lowered in memory below and stays taken for the next bill.
                    if (dbFinApBill == null) {
                        // Only the id and unlocked amount fields are loaded, which is all the
                        // allocation reads and lowers.
                        dbFinApBill = BusinessDataServiceHelper.loadSingle("ap_finapbill","id,unplanlockamt", new QFilter[]{new QFilter("id", "in", sourceBillId)});
                    }
                    DynamicObjectCollection sourcePlanEntries = dbFinApBill.getDynamicObjectCollection("planentity");
                    // 分录设置
                    int seqCount=0;
                    //使用深克隆根据拆出的计划数量生成计划分录
                    CloneUtils clone = new CloneUtils(true, true);
                    // Each retention plan row is spread over the source plan rows in their order,
                    // producing one new row per source row it draws from.
                    for (DynamicObject premiumPlanEntry : premiumPlanEntries) {
                        // 当前计划分录的价税合计
                        BigDecimal planEntryPriceTaxTotal = premiumPlanEntry.getBigDecimal("planpricetax");
                        BigDecimal planEntryPriceTaxLocalTotal = premiumPlanEntry.getBigDecimal("planpricetaxloc");
                        // 还未分配的金额
                        BigDecimal remainAmt = planEntryPriceTaxTotal;
                        // remainLocalAmt sums the local amounts already given to earlier split
                        // rows, so the last split row can take the rest of the row's local total.
                        BigDecimal remainLocalAmt = BigDecimal.ZERO;
                        // If the source rows' unlocked amounts run out before remainAmt reaches
                        // zero, the loop ends and the split rows total only what was placed.
                        for (DynamicObject sourcePlanEntry : sourcePlanEntries) {
                            // 源单计划未锁定金额
                            BigDecimal planUnLockAmt = sourcePlanEntry.getBigDecimal("unplanlockamt");
                            // 未锁定金额为0，直接过
                            if (planUnLockAmt.compareTo(BigDecimal.ZERO)!=0) {
                                // The clone keeps the retention row's dimension fields; the
                                // amounts, links and sequence are overwritten below.
                                DynamicObject planEntry = (DynamicObject)clone.clone(premiumPlanEntry);
                                newPlanEntries.add(planEntry);
                                // 计划预占金额 = 未分配的转换金额 和 源单计划未锁定金额 取绝对值小的
                                BigDecimal curEntryAmt = remainAmt.abs().compareTo(planUnLockAmt.abs())>0?planUnLockAmt:remainAmt;
                                BigDecimal curEntryLocalAmt = getLocalAmt(curEntryAmt,quotation,exchange,baseamtprecision);

                                // The sequence continues across all retention plan rows, since
                                // seqCount is set once per bill.
                                seqCount++;
                                planEntry.set("seq", seqCount);
                                planEntry.set("planpricetax", curEntryAmt);
                                planEntry.set("planpricetaxloc",curEntryLocalAmt);
                                planEntry.set("unplansettleamt", curEntryAmt);
                                planEntry.set("unplansettlelocamt",curEntryLocalAmt);
                                planEntry.set("unplanlockamt",curEntryAmt);
                                planEntry.set("planduedate", premiumPlanEntry.get("planduedate"));
                                planEntry.set("plansettletype", premiumBill.get("settlementtype"));
                                //冻结状态置为未冻结
                                planEntry.set("e_freezestate", "unfreeze");
                                // 关联源单计划
                                planEntry.set("p_sourcebillid", sourceBillId);
                                // Each new row points to the source bill and the source plan row
                                // whose unlocked amount it consumed.
                                planEntry.set("p_sourcebillentryid", sourcePlanEntry.getLong("id"));
                                remainAmt = remainAmt.subtract(curEntryAmt);
                                //回写源单计划未锁定金额
                                sourcePlanEntry.set("unplanlockamt",planUnLockAmt.subtract(curEntryAmt));
                                // 退出循环
                                if(remainAmt.compareTo(BigDecimal.ZERO)==0) {
                                    // 本位币采用倒挤金额，避免精度误差
                                    curEntryLocalAmt = planEntryPriceTaxLocalTotal.subtract(remainLocalAmt);
                                    // Continuing the example with a multiply rate of 7 and local
                                    // total 700, the first row gets 420 and the last gets 700 −
                                    // 420 = 280 rather than its own converted value.
                                    planEntry.set("planpricetaxloc",curEntryLocalAmt);
                                    planEntry.set("unplansettlelocamt",curEntryLocalAmt);
                                    break;
                                }else {
                                    remainLocalAmt = remainLocalAmt.add(curEntryLocalAmt);
                                }

                            }
                        }
                    }
                    // 最后把转换的重新设置到 计划实体
                    premiumPlanEntries.clear();
                    // The new rows are collected separately because the loop walks
                    // premiumPlanEntries; if no source row had an unlocked amount, the bill ends
                    // with no plan rows.
                    premiumPlanEntries.addAll(newPlanEntries);
                }


            }
            // The auto-audit parameter is read from the source bill's org, not from each generated
            // bill.
            long orgPk = apFinBill.getDynamicObject("org").getLong("id");
            boolean premiumCheck = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_auditpre");//自动审核
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            // All generated bills are saved in one call; addAssertResult throws on failure, so
            // submit runs only after a successful save.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_finapbill", premiumBills, option);
            addAssertResult(saveResult, "save");
            if (premiumCheck){
                // Only the primary keys that saved successfully are submitted, reusing the save
                // option.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_finapbill", saveResult.getSuccessPkIds().toArray(), option);
                addAssertResult(submitResult, "submit");
                OperateOption auditOp = OperateOption.create();
                // The audit runs with the WF variable set to "false" and the rights flag on its own
                // option object.
                auditOp.setVariableValue("WF", "false");
                auditOp.setVariableValue("ishasright", "true");
                // Only keys that submitted successfully reach the audit.
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_finapbill", submitResult.getSuccessPkIds().toArray(), auditOp);
                addAssertResult(auditResult, "audit");
            }
        }
    }

    /**
     * 根据报价方式计算当前本位币金额
     */
    private static BigDecimal getLocalAmt(BigDecimal amount,String quotation,BigDecimal exchange,int precision){
        // With quotation "1" the amount is divided by the rate, e.g. 100 at rate 7 and precision 2
        // gives 14.29; otherwise it is multiplied, giving 700.00.
        if ("1".equals(quotation))
        {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
    }
    /**
     * Does nothing when the result succeeded. On failure it defers to OperationHelper.assertResult
     * and builds the message only if that throws. It then rethrows as a KDBizException whose code
     * names the operation. An operation name other than save, submit or audit ends without
     * throwing.
     */
    public static void addAssertResult(OperationResult result, String operation) {
        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        StringBuilder sb = new StringBuilder();
        if (!result.isSuccess()) {
            try {
                OperationHelper.assertResult(result);
            }catch (Exception e){
                // Validation messages are preferred, one per line; the result's general message is
                // used only when there are none.
                if (validateInfos.isEmpty()) {
                    sb.append(result.getMessage());
                } else {
                    for (IOperateInfo err : validateInfos) {
                        sb.append(err.getMessage()).append('\n');
                    }
                }
                switch (operation) {
                    case "save":
                        // The collected text fills the %s of the localized template looked up by
                        // resource key.
                        String errMsg_save = ResManager.loadKDString("质保金单据保存失败：%s","APremiumConvertServiceHelper_0","fi-arapcommon",sb.toString());
                        ErrorCode errorCode_save = new ErrorCode("save_err",errMsg_save);
                        throw new KDBizException(errorCode_save);
                    case "submit":
                        logger.info("质保金提交失败:" + sb);
                        String errMsg_submit =  ResManager.loadKDString("质保金单据提交失败：%s","APremiumConvertServiceHelper_1","fi-arapcommon",sb.toString());
                        ErrorCode errorCode_submit = new ErrorCode("submit_err",errMsg_submit);
                        throw new KDBizException(errorCode_submit);
                    case "audit":
                        logger.info("质保金审核失败:" + sb);
                        String errMsg_audit =    ResManager.loadKDString("质保金单据审核失败：%s","APremiumConvertServiceHelper_2","fi-arapcommon",sb.toString());
                        ErrorCode errorCode_audit = new ErrorCode("audit_err",errMsg_audit);
                        throw new KDBizException(errorCode_audit);
                }
            }
        }
    }
}
