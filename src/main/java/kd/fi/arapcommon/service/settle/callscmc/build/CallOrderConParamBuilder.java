/*
 * Turns one main-bill entry and its amount into a flat writeback map keyed by the class constants.
 * The factory supplies the counterparty field and six relation field names, initParam pulls the
 * internal-counterparty flags from the call context, and buildParam then fills every key or
 * returns an empty map to skip the entry.
 */
package kd.fi.arapcommon.service.settle.callscmc.build;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.CallSCMCParam;

/**
 * 按字段名构造回写参数：分录关联的核心单据(订单)与合同、回写金额；往来户是内部业务单元，
 * 或分录既无核心单据也无合同时不回写。参数键见常量
 */
public class CallOrderConParamBuilder implements ICallOrderConParamBuilder {

    public static final String AMOUNT = "amount";
    public static final String BILL_ENTITY = "billEntity";
    public static final String BILL_ID = "billId";
    public static final String BILL_ENTRY_ID = "billEntryId";
    public static final String CORE_BILL_ENTITY = "coreBillEntity";
    public static final String CORE_BILL_ID = "coreBillId";
    public static final String CORE_BILL_ENTRY_ID = "coreBillEntryId";
    public static final String CON_BILL_ENTITY = "conBillEntity";
    public static final String CON_BILL_ID = "conBillId";
    public static final String CON_BILL_ENTRY_ID = "conBillEntryId";

    /**
     * Header field holding the counterparty id, used as the key into assactInterMap.
     */
    private final String asstactField;
    // 核心单据类型、id、分录id，合同类型、id、分录id的分录字段名
    private final String[] relationFields;
    /**
     * Starts empty so buildParam treats every counterparty as external until initParam replaces
     * it.
     */
    private Map<Long, Boolean> assactInterMap = new HashMap<>(0);

    /**
     * relationFields must hold six names in the order buildParam reads them (indices 0 to 5);
     * fewer names throw ArrayIndexOutOfBoundsException on the first buildParam call.
     */
    public CallOrderConParamBuilder(String asstactField, String... relationFields) {
        this.asstactField = asstactField;
        this.relationFields = relationFields;
    }

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        this.assactInterMap = callSCMCParam.getAssactInterMap();
    }

    @Override
    public Map<String, Object> buildParam(BigDecimal amount, DynamicObject bill, DynamicObject entry) {
        Map<String, Object> param = new HashMap<>(16);
        long coreBillId = entry.getLong(relationFields[1]);
        long conBillId = entry.getLong(relationFields[4]);
        // An absent flag counts as external. For example, coreBillId 0 with conBillId 5 is still
        // written back, and the core keys hold 0.
        if (Boolean.TRUE.equals(assactInterMap.get(bill.getLong(asstactField))) || (coreBillId == 0 && conBillId == 0)) {
            return param;
        }
        param.put(AMOUNT, amount);
        param.put(BILL_ENTITY, bill.getDataEntityType().getName());
        param.put(BILL_ID, bill.getLong("id"));
        param.put(BILL_ENTRY_ID, entry.getLong("id"));
        param.put(CORE_BILL_ENTITY, entry.getString(relationFields[0]));
        param.put(CORE_BILL_ID, coreBillId);
        param.put(CORE_BILL_ENTRY_ID, entry.getLong(relationFields[2]));
        param.put(CON_BILL_ENTITY, entry.getString(relationFields[3]));
        param.put(CON_BILL_ID, conBillId);
        param.put(CON_BILL_ENTRY_ID, entry.getLong(relationFields[5]));
        return param;
    }
}
