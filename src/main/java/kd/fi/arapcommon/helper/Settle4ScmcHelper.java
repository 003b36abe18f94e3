/*
 * Passes settlement write-back parameters unchanged to the supply chain service: purchase for
 * payables and sales for receivables.
 */
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

import kd.scmc.settle.OrderConSettleWriteBackService;

/**
 * 结算回写供应链：把结算金额的变化交给采购、销售订单与合同的回写服务(各自只处理本方单据)
 */
public class Settle4ScmcHelper {

    /**
     * @param params 回写参数(键见CallOrderConParamBuilder)，金额为带符号的变化额
     * @param isSettle true结算，false反结算(金额已带符号，回写服务按金额增减)
     */
    public static void writeBackPurOrderOrContract(List<Map<String, Object>> params, boolean isSettle) {
        // Only params reaches the purchase write-back.
        OrderConSettleWriteBackService.writeBackPurchase(params);
    }

    public static void writeBackSalOrderOrContract(List<Map<String, Object>> params, boolean isSettle) {
        OrderConSettleWriteBackService.writeBackSales(params);
    }
}
