/*
 * Registers conversion rules between the bills of the payable test flow when the class loads, and
 * pushes source bills to targets through them. The static block runs before any method here, so
 * every rule that fullPush names as "source-target" already exists. Each rule copies the
 * same-named head fields and the detail-row fields between the entries listed in ENTRY, and adds
 * the counterparty, the source links and a few target-specific amounts. Pushed bills then go
 * through save, submit and audit, and any failing operation throws through
 * OperationHelper.assertResult.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.convert.FinApLocAmtConvertPlugin;
import kd.fi.arapcommon.convert.FinArApAmtCalculateConvertPlugin;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 流程测试的下推与操作。流程经过的转换规则属于各单据所在的模块，这里按字段与分录映射登记：
 * 组织、币别、往来户、金额、物料、数量和源单内码；下推到财务应付单时带本模块的转换插件
 */
public class BillPushTestHelper {

    /** 单据 -> 明细分录 */
    private static final Map<String, String> ENTRY = Map.of("pm_purorderbill", "billentry", "im_purinbill", "billentry",
            "ap_busbill", "entry", "ap_invoice", "entry", "ap_finapbill", "detailentry", "ap_payapply", "entry",
            "cas_paybill", "entry");
    /**
     * Head fields copied under the same name on every rule.
     */
    private static final String[] HEAD = {"org", "currency", "bizdate", "isincludetax", "amount", "tax", "pricetaxtotal"};
    /**
     * Row fields copied from the source detail entry to the target detail entry under the same
     * name.
     */
    private static final String[] ROW = {"material", "measureunit", "quantity", "e_amount", "e_tax", "e_pricetaxtotal"};
    private static final String PUR_ORDER = "pm_purorderbill";

    static {
        // Eight rules: order to payable, payable to payment application to payment bill, and order
        // to inbound, inbound to estimated payable, estimated payable to payable or invoice, and
        // invoice to payable.
        rule(PUR_ORDER, "ap_finapbill");
        rule("ap_finapbill", "ap_payapply");
        rule("ap_payapply", "cas_paybill");
        rule(PUR_ORDER, "im_purinbill");
        rule("im_purinbill", "ap_busbill");
        rule("ap_busbill", "ap_finapbill");
        rule("ap_busbill", "ap_invoice");
        rule("ap_invoice", "ap_finapbill");
    }

    /**
     * src and tgt must both be keys of ENTRY, since both detail entries are looked up there.
     */
    private static void rule(String src, String tgt) {
        String srcEntry = ENTRY.get(src);
        String tgtEntry = ENTRY.get(tgt);
        ConvertRuleElement rule = new ConvertRuleElement(src + "-" + tgt, src, tgt);
        // Target detail entry is keyed to the source detail entry, so each target row comes from
        // one source row.
        rule.getEntryMaps().put(tgtEntry, srcEntry);
        for (String field : HEAD) {
            rule.map(field, field, null);
        }
        for (String field : ROW) {
            rule.map(tgtEntry + "." + field, srcEntry + "." + field, null);
        }
        // A purchase order keeps its counterparty in "supplier" and has no asstacttype of its own;
        // other sources carry asstacttype and asstact.
        boolean fromOrder = PUR_ORDER.equals(src);
        rule.map("asstacttype", fromOrder ? null : "asstacttype", "bd_supplier")
                .map("asstact", fromOrder ? "supplier" : "asstact", null)
                .map("sourcebilltype", null, src).map("sourcebillid", "id", null)
                .map(tgtEntry + ".e_sourcebillid", "id", null)
                .map(tgtEntry + ".e_sourcebillentryid", srcEntry + ".id", null);
        // Only the inbound bill takes the warehouse, which the order has only when built with
        // isInStock.
        if ("im_purinbill".equals(tgt)) {
            rule.map(tgtEntry + ".warehouse", srcEntry + ".warehouse", null);
        } else if ("ap_finapbill".equals(tgt)) {
            // A new payable starts with its unsettled and unlocked amounts equal to the price-tax
            // totals, and gets this module's local-amount and amount-calculation conversion
            // plugins.
            rule.map("unsettleamount", "pricetaxtotal", null)
                    .map(tgtEntry + ".unlockamt", srcEntry + ".e_pricetaxtotal", null)
                    .map(tgtEntry + ".unsettleamt", srcEntry + ".e_pricetaxtotal", null);
            rule.getPlugins().add(FinApLocAmtConvertPlugin.class.getName());
            rule.getPlugins().add(FinArApAmtCalculateConvertPlugin.class.getName());
        } else if ("cas_paybill".equals(tgt)) {
            // A payment bill's actual pay amount and unsettled amount both start at the source's
            // price-tax total.
            rule.map("actpayamt", "pricetaxtotal", null).map("unsettleamount", "pricetaxtotal", null);
        }
        ConvertServiceHelper.registerRule(rule);
    }

    /**
     * 源单逐张下推目标单，设置单据编号(为空时不设)，保存、提交、审核
     */
    public static DynamicObject[] fullPush(String srcEntity, String tgtEntity, List<Long> srcIds, String billno) {
        // Sources are loaded and pushed one at a time; every target of every source is kept in
        // source order.
        List<DynamicObject> targets = new ArrayList<>(srcIds.size());
        for (Long srcId : srcIds) {
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcId, srcEntity);
            // The rule name is built the same way as in rule(), so the source and target must be
            // one of the registered pairs.
            targets.addAll(Arrays.asList(BOTPHelper.push(srcEntity, tgtEntity, srcEntity + "-" + tgtEntity, srcBill, false)));
        }
        DynamicObject[] bills = targets.toArray(new DynamicObject[0]);
        // A non-null number is set on every target, so several targets share it; null leaves each
        // target's own number.
        if (billno != null) {
            for (DynamicObject bill : bills) {
                bill.set("billno", billno);
            }
        }
        saveSubmitAudit(tgtEntity, bills);
        return bills;
    }

    public static void saveSubmitAudit(String entity, DynamicObject[] bills) {
        // Each step runs on all bills before the next starts; a failure throws, so later steps are
        // not run.
        for (String operation : new String[] {"save", "submit", "audit"}) {
            operate(operation, entity, bills);
        }
    }

    /** 执行操作，失败时抛出操作的提示 */
    public static void operate(String operation, String entity, DynamicObject[] bills) {
        OperationHelper.assertResult(OperationServiceHelper.executeOperate(operation, entity, bills, OperateOption.create()));
    }
}
