/*
 * Pairs main-side and assistant-side settle rows that share an import bill id match field.
 */
package kd.fi.arapcommon.service.match;

import java.util.Objects;

import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 引入结算匹配：主方与辅方分录来自同一条引入结算记录(匹配字段importBillId相同)时可结算
 */
public class ImportSettleMatchService implements IMatchService {

    private static final String IMPORT_BILL_ID = "importBillId";

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst) {
        Object importBillId = main.getMatchFieldValue(IMPORT_BILL_ID);
        // A main row with no importBillId matches nothing. Otherwise Objects.equals compares it
        // with the assistant's value.
        return importBillId != null && Objects.equals(importBillId, asst.getMatchFieldValue(IMPORT_BILL_ID));
    }
}
