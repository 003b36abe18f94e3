/*
 * Maps the main bill's entity name to a param builder configured with that bill's counterparty
 * field and relation field names.
 */
package kd.fi.arapcommon.service.settle.callscmc.build;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按主方单据实体取回写参数构造器：财务应付/应收单取表头往来户，付款单取收款人，收款单取付款人
 */
public class CallOrderConParamBuilderFactory {

    public static ICallOrderConParamBuilder getBuildCallOrderConParamService(String billEntity) {
        switch (billEntity) {
            case "ap_finapbill":
            case "ar_finarbill":
                // Relation names go core type, id and entry id, then contract type, id and entry
                // id; finance bills put the e_ prefix on the contract fields, cash bills on the
                // core fields.
                return new CallOrderConParamBuilder("asstact", "corebilltype", "corebillid", "corebillentryid",
                        "e_conbilltype", "e_conbillid", "e_conbillentryid");
            case "cas_paybill":
                return new CallOrderConParamBuilder("payee", "e_corebilltype", "e_corebillid", "e_corebillentryid",
                        "conbilltype", "conbillid", "conbillentryid");
            case "cas_recbill":
                return new CallOrderConParamBuilder("payer", "e_corebilltype", "e_corebillid", "e_corebillentryid",
                        "conbilltype", "conbillid", "conbillentryid");
            // Any other entity throws KDBizException; a null entity throws NullPointerException
            // from the string switch.
            default:
                throw new KDBizException(ResManager.loadKDString("单据%s不支持回写订单与合同。",
                        "CallOrderConParamBuilderFactory_0", "fi-arapcommon", billEntity));
        }
    }
}
