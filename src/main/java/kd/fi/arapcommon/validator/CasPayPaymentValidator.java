/*
 * Rejects payment bills whose payment type does not take part in settlement and whose nearest
 * upstream bill is a financial payable or financial receivable bill. Bills are first filtered on
 * the payment type flag and on a source type that contains "ar_" or "ap_" but is not itself a
 * financial payable or receivable bill. BOTP links are then searched once for financial payable
 * upstreams and, for the bills still unmatched, once for financial receivable upstreams. A
 * matching bill gets a message naming which upstream it has.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 校验付款单的上游单据：<br/>
 * 1. 如果上游单据是财务应付单，且付款类型未参与结算，提示<br/>
 * 2. 如果上游单据是财务应收单，且付款类型未参与结算，提示
 */
public class CasPayPaymentValidator implements IOthersExecCtrlService {

    private static final Log logger = LogFactory.getLog(CasPayPaymentValidator.class);

    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet<>(8);
        selector.add("paymenttype");
        selector.add("sourcebilltype");
        return selector;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] others) {
        logger.info("CasPayPaymentValidator start");
        // 出参
        Map<Long, String> result = new HashMap<>(others.length);
        // 只取付款类型未参与结算、来源单据为应收应付类（财务应付单、财务应收单除外）的付款单
        List<DynamicObject> casPayBills = new ArrayList<>(64);
        for(DynamicObject casPay:others) {
        	String sourceBillType = casPay.getString("sourcebilltype");
            // For example, a bill with source type "ap_busbill" and a non-settling payment type is
            // kept; "ap_finapbill" or an empty source type is dropped.
            if (!casPay.getBoolean("paymenttype.ispartpayment") && !StringUtils.isEmpty(sourceBillType)
                    && !"ap_finapbill".equals(sourceBillType) && !"ar_finarbill".equals(sourceBillType)
                    && (sourceBillType.contains("ar_") || sourceBillType.contains("ap_"))) {
                casPayBills.add(casPay);
            }
        }
        if (EmptyUtils.isEmpty(casPayBills)) {
            return result;
        }
        // 查询应付、应收上游单据
        Map<Long, List<Long>> finApRelationMap = new HashMap<>(8);
        Map<Long, List<Long>> finArRelationMap = new HashMap<>(8);
        List<Long> casPayBillIds = casPayBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        finApRelationMap = BOTPHelper.loadNearUpBillIds("cas_paybill", "ap_finapbill", casPayBillIds.toArray(new Long[0]));
        // Bills already linked to a financial payable bill are removed before the receivable
        // lookup, so each bill gets at most one message and the payable message wins.
        casPayBillIds.removeIf(finApRelationMap::containsKey);
        if (EmptyUtils.isNotEmpty(casPayBillIds)) {
            // The receivable lookup runs only when some bills are still unmatched.
            finArRelationMap = BOTPHelper.loadNearUpBillIds("cas_paybill", "ar_finarbill", casPayBillIds.toArray(new Long[0]));
        }
        // This loop runs over all input bills, but only bills kept by the filter can appear in
        // either map, so the others get no entry.
        for (DynamicObject casPayBill : others) {
            long casPayBillId = casPayBill.getLong("id");
            if (EmptyUtils.isNotEmpty(finApRelationMap.get(casPayBillId))) {
                result.put(casPayBillId, ResManager.loadKDString("【事中监控】付款单上游为财务应付单，付款单.付款类型需参与结算，请修改。", "CasPayPaymentValidator_0", "fi-arapcommon"));
            } else if (EmptyUtils.isNotEmpty(finArRelationMap.get(casPayBillId))) {
                result.put(casPayBillId, ResManager.loadKDString("【事中监控】付款单上游为财务应收单，付款单.付款类型需参与结算，请修改。", "CasPayPaymentValidator_1", "fi-arapcommon"));
            }
        }

        logger.info("CasPayPaymentValidator end");
        return result;
    }

}
