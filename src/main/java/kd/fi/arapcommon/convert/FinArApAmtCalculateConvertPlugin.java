/*
 * After a conversion whose target is a receivable (ar_finarbill) or payable (ap_finapbill) bill,
 * recomputes each target bill's plan amounts through ArApPlanAmtHelp. It then fills the bill's
 * default counterparties from the counterparty's master record. The counterparty ids of all target
 * bills are collected first and loaded in one cached query from the supplier or customer master,
 * so the per-bill loop only does map lookups. For any other target type neither branch matches and
 * no bill is changed.
 */
package kd.fi.arapcommon.convert;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApPlanAmtHelp;

/**
 * 应付应收单下推业务、暂估应付应收单计算金额后处理
 */
public class FinArApAmtCalculateConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // The target type's extended name decides both which master is read and which fields are
        // written below.
        String targetBillName = this.getTgtMainType().getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(targetBillName);
        // Starts empty, so a target type other than the two handled ones yields no lookups.
        Map<Object, DynamicObject> asstactMap = new HashMap<>(8);
        if (entities != null && entities.length > 0) {
            // 批量获取往来对象信息
            Set<Long> asstactIdSet = Arrays.stream(entities).map(t -> t.getDataEntity().getLong("asstact.id"))
                .collect(Collectors.toSet());
            // 批量获取往来信息，数据较为固定清况下使用缓存替换数据库操作
            if ("ap_finapbill".equals(targetBillName)) {
                // Loads only the three supplier party fields, for every supplier referenced by the
                // batch.
                asstactMap = BusinessDataServiceHelper.loadFromCache(
                    "bd_supplier",
                    "deliversupplierid,invoicesupplierid,receivingsupplierid",
                    new QFilter[] {new QFilter("id", "in", asstactIdSet)});
            } else if ("ar_finarbill".equals(targetBillName)) {
                asstactMap = BusinessDataServiceHelper.loadFromCache(
                    "bd_customer",
                    "delivercustomerid,invoicecustomerid,paymentcustomerid",
                    new QFilter[] {new QFilter("id", "in", asstactIdSet)});
            }

            for (ExtendedDataEntity entity : entities) {
                DynamicObject targetBill = entity.getDataEntity();
                Object asstactId = targetBill.get("asstact.id");
                DynamicObject asstact = null;
                if (asstactMap != null) {
                    // The lookup uses the bill's asstact.id. A counterparty missing from the map
                    // leaves asstact null, so the party defaults are skipped while the plan
                    // amounts are still computed.
                    asstact = asstactMap.get(asstactId);
                }

                if ("ap_finapbill".equals(targetBillName)) {
                    // 计算计划付款单金额
                    ArApPlanAmtHelp.finApBillPlanAmtHelp(targetBill);
                    if (asstact != null) {
                        // 收款供应商
                        DynamicObject recSupplierId = asstact.getDynamicObject("receivingsupplierid");
                        // The receiving supplier goes on the header. The invoice and delivery
                        // suppliers below go on every row of detailentry, with the same values on
                        // each row.
                        targetBill.set("receivingsupplierid", recSupplierId);

                        DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("detailentry");
                        for (DynamicObject entry : entries) {
                            // 开票供应商
                            DynamicObject invSupplierid = asstact.getDynamicObject("invoicesupplierid");
                            // 送货供应商
                            DynamicObject delSupplierid = asstact.getDynamicObject("deliversupplierid");
                            entry.set("e_invoicesupplierid", invSupplierid);
                            entry.set("e_deliversupplierid", delSupplierid);
                        }
                    }
                } else if ("ar_finarbill".equals(targetBillName)) {
                    // 计算计划收款单金额
                    ArApPlanAmtHelp.finArBillPlanAmtHelp(targetBill);
                    if (asstact != null) {
                        // 收款客户
                        DynamicObject payCusId = asstact.getDynamicObject("paymentcustomerid");
                        // Same pattern for receivables: the paying customer goes on the header,
                        // and the invoice and delivery customers go on every row of the entry
                        // collection.
                        targetBill.set("paymentcustomerid", payCusId);

                        DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entries) {
                            // 开票客户
                            DynamicObject invCusId = asstact.getDynamicObject("invoicecustomerid");
                            // 送货客户
                            DynamicObject delCusId = asstact.getDynamicObject("delivercustomerid");
                            entry.set("e_invoicecustomerid", invCusId);
                            entry.set("e_delivercustomerid", delCusId);
                        }
                    }
                }
            }
        }
    }
}
