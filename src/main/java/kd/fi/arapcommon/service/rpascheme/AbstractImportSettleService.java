/*
 * Settles imported records in bulk. It adds up each bill's requested amount over all records,
 * locks the bills involved and drops records that would settle more than a bill has left. The
 * remaining records are grouped by currency match and settlement relation, and each group gets one
 * assign-settle call inside a new transaction. handleErrResult files rejected record ids in
 * resultMap, which disposeImportBill reads to set each record's settleresult and which execute
 * returns. resultMap is an instance field that is never cleared, so results build up across calls
 * on the same instance.
 */
package kd.fi.arapcommon.service.rpascheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.SchemeSettleService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.ImportSettleParam;

public abstract class AbstractImportSettleService {

    protected static final Log logger = LogFactory.getLog(SchemeSettleService.class);

    /**
     * Maps an error key to the list of import record ids rejected for that reason; execute returns
     * it.
     */
    protected Map<String, Object> resultMap = new HashMap<>(1);

    protected Set<String> settledBillSet = new HashSet<>(2);

    /**
     * Keys under which handleErrResult files rejected record ids and disposeImportBill reads them
     * back.
     */
    private static final String ERRKEY_EXCESS = "excessErr";
    private static final String ERRKEY_STATUS = "statusErr";

    /**
     * Upper bound on records per execute call: 10000 passes, 10001 throws before any locking or
     * querying.
     */
    private static final int SETTLE_BATCH_SIZE = 10000;

    /**
     * Chooses the per-entry remaining-amount field, aliased unlockamt, for each entity. It is an
     * entry field, so the query returns one row per entry, and execute sums those rows per bill
     * id.
     */
    protected String getSelector(String entityName) {
        if ("ap_finapbill".equals(entityName)) {
            return "id,detailentry.unlockamt unlockamt";
        } else if ("ar_finarbill".equals(entityName)) {
            return "id,entry.e_unlockamt unlockamt";
        } else {
            return "id,entry.e_unsettledamt unlockamt";
        }
    }

    /**
     * settleArr must hold at least one record, because the org is read from settleArr[0] and then
     * used for every settlement group.
     */
    public Map<String, Object> execute(DynamicObject[] settleArr, ImportSettleParam importSettleParam) {
        // 最多处理1w条
        if (settleArr.length > SETTLE_BATCH_SIZE) {
            throw new KDBizException(
                    ResManager.loadKDString("超过引入结算目前处理的最大数据量。", "AbstractImportSettleService_0", "fi-arapcommon"));
        }
        long preStart = System.currentTimeMillis();
        long orgId = settleArr[0].getLong("org.id");
        // Entity name to bill ids, with main and assistant bills together; it drives both the
        // locking and the per-entity amount queries.
        Map<String, Set<Long>> groupByBillType = new HashMap<>(16);
        // Bill id to total requested amount across all records, so a bill used by several records
        // is checked on its sum: main 100 in one record plus assistant 50 in another gives 150.
        Map<Long, BigDecimal> currentSettleAmtMap = new HashMap<>(16);
        for (DynamicObject data : settleArr) {
            //主单据
            Long mainBillID = data.getLong("mainbillid");
            String mainEntityName = data.getString("billentity");
            Set<Long> billIds = groupByBillType.get(mainEntityName);
            if (billIds == null) {
                billIds = new HashSet<>(16);
            }
            billIds.add(mainBillID);
            groupByBillType.put(mainEntityName, billIds);
            // 汇总主单据结算金额
            BigDecimal mainCurSettleAmt = data.getBigDecimal("totalsettleamt");
            // The first amount seen for a bill is stored as is; later ones are added to it.
            BigDecimal currentSettleAmtSum = currentSettleAmtMap.get(mainBillID);
            if (currentSettleAmtSum == null) {
                currentSettleAmtMap.put(mainBillID, mainCurSettleAmt);
            } else {
                currentSettleAmtMap.put(mainBillID, mainCurSettleAmt.add(currentSettleAmtSum));
            }
            //辅助单据分录
            DynamicObjectCollection entry = data.getDynamicObjectCollection("entry");
            for (DynamicObject asst : entry) {
                Long asstBillId = asst.getLong("billid");
                String asstEntityName = asst.getString("e_billentity");
                billIds = groupByBillType.get(asstEntityName);
                if (billIds == null) {
                    billIds = new HashSet<>(16);
                }
                billIds.add(asstBillId);
                groupByBillType.put(asstEntityName, billIds);
                // 汇总辅助单据结算金额
                BigDecimal asstCurSettleAmt = asst.getBigDecimal("settleamt");
                currentSettleAmtSum = currentSettleAmtMap.get(asstBillId);
                if (currentSettleAmtSum == null) {
                    currentSettleAmtMap.put(asstBillId, asstCurSettleAmt);
                } else {
                    currentSettleAmtMap.put(asstBillId, asstCurSettleAmt.add(currentSettleAmtSum));
                }
            }
        }

        // 申请互斥锁
        addSettleControl(groupByBillType);

        try {
            // 校验结算超冲：校验结算单据金额和解锁金额
            Map<Long, BigDecimal> billCanSettleAmtMap = new HashMap<>(16);
            for (Map.Entry<String, Set<Long>> entrySet : groupByBillType.entrySet()) {
                // One query per entity type, restricted to the ids collected for that type.
                DynamicObjectCollection bills = QueryServiceHelper.query(entrySet.getKey(),
                        getSelector(entrySet.getKey()),
                        new QFilter[]{new QFilter("id", "in", entrySet.getValue())});
                for (DynamicObject bill : bills) {
                    Long id = bill.getLong("id");
                    BigDecimal unlockAmt = bill.getBigDecimal("unlockamt");
                    // Adds up the entry rows of one bill: entries with 30 and 70 left give 100.
                    billCanSettleAmtMap.merge(id, unlockAmt, (a, b) -> b.add(a));
                }
            }
            Set<Long> overSettlementIds = new HashSet<>(16);
            for (Map.Entry<Long, BigDecimal> entrySet : currentSettleAmtMap.entrySet()) {
                Long id = entrySet.getKey();
                BigDecimal currentSettleAmt = entrySet.getValue();
                BigDecimal billCanSettleAmt = billCanSettleAmtMap.get(id);
                // Bills the query did not return are not checked here and stay settleable.
                if (billCanSettleAmt == null) {
                    continue;
                }
                // 结算的金额与可结的金额同号，且可结算金额绝对值不小于结算金额的绝对值时，可结算
                if (currentSettleAmt.signum() != billCanSettleAmt.signum()
                        || billCanSettleAmt.abs().compareTo(currentSettleAmt.abs()) < 0) {
                    // Examples: requested 120 against 100 left is too much, and requested -50
                    // against 80 differs in sign. Requested 0 against 100 also fails because the
                    // signs differ, while 0 against 0 passes.
                    overSettlementIds.add(id);
                }
            }
            // 过滤明细，获取所有可进行结算的明细
            List<DynamicObject> settleList = new ArrayList<>(settleArr.length);
            settleList.addAll(Arrays.asList(settleArr));
            Iterator<DynamicObject> iterator = settleList.iterator();
            while (iterator.hasNext()) {
                DynamicObject bill = iterator.next();
                Long mainBillId = bill.getLong("mainbillid");
                // 主单据结算超冲
                if (overSettlementIds.contains(mainBillId)) {
                    handleErrResult(bill.getLong("id"), ERRKEY_EXCESS);
                    iterator.remove();
                } else {
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject asst : entry) {
                        Long asstId = asst.getLong("billid");
                        if (overSettlementIds.contains(asstId)) {
                            handleErrResult(bill.getLong("id"), ERRKEY_EXCESS);
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            // 按币别和关系分组处理
            Map<String, List<DynamicObject>> importBillGroupMap = new HashMap<>(16);
            for (DynamicObject bill : settleList) {
                Long mainCurrencyId = bill.getLong("maincurrency.id");
                // Uses the first entry's currency only, so every record needs at least one entry.
                Long asstCurrencyId = bill.getDynamicObjectCollection("entry").get(0).getLong("currency.id");
                String settleRelation = bill.getString("settlerelation");
                String key;
                // Keys look like "same_arself" or "diff_recpaysettle": currency match, then the
                // relation.
                if (mainCurrencyId.equals(asstCurrencyId)) {
                    key = "same_" + settleRelation;
                } else {
                    key = "diff_" + settleRelation;

                }
                List<DynamicObject> importBills = importBillGroupMap.get(key);
                if (importBills == null) {
                    importBills = new ArrayList<>(16);
                }
                importBills.add(bill);
                importBillGroupMap.put(key, importBills);
            }
            long startSettle = System.currentTimeMillis();
            logger.info("IMPORTSETTLE_PRE_COST" + (startSettle - preStart));
            // 在新事务中按分组执行结算
            try (TXHandle tx = TX.requiresNew("rpaimportsettle")) {
                try {
                    for (Map.Entry<String, List<DynamicObject>> relationEntry : importBillGroupMap.entrySet()) {
                        List<DynamicObject> settleRecords = relationEntry.getValue();
                        // 核销单参数
                        AssignSettleParam param = new AssignSettleParam(orgId, SettleTypeEnum.IMPORT.getValue(),
                                SettleDetailTypeEnum.BYHEAD.getValue());
                        List<SettleDetailParam> mainDetailParam = new ArrayList<>(2);
                        List<SettleDetailParam> asstDetailParam = new ArrayList<>(2);
                        for (DynamicObject settleRecord : settleRecords) {
                            long settleRecordId = settleRecord.getLong("id");
                            long mainbillid = settleRecord.getLong("mainbillid");
                            BigDecimal totalsettleamt = settleRecord.getBigDecimal("totalsettleamt");
                            SettleDetailParam mainParam = new SettleDetailParam(mainbillid, totalsettleamt);
                            // 引入结算记录id
                            mainParam.setMatchFieldValue("importBillId", settleRecordId);
                            mainDetailParam.add(mainParam);
                            DynamicObjectCollection entryColl = settleRecord.getDynamicObjectCollection("entry");
                            for (DynamicObject entry : entryColl) {
                                long billid = entry.getLong("billid");
                                BigDecimal settleamt = entry.getBigDecimal("settleamt");
                                SettleDetailParam asstParam = new SettleDetailParam(billid, settleamt);
                                // 引入结算记录id
                                asstParam.setMatchFieldValue("importBillId", settleRecordId);
                                asstDetailParam.add(asstParam);
                            }
                        }
                        param.setMainDetailParamList(mainDetailParam);
                        param.setAsstDetailParamList(asstDetailParam);
                        param.setMatchServiceClass("kd.fi.arapcommon.service.match.ImportSettleMatchService");
                        // The relation must contain no underscore; otherwise only its text up to
                        // the next underscore reaches getServiceByRelation.
                        String[] keyStr = relationEntry.getKey().split("_");
                        param.setDiffCurrencySettle("diff".equals(keyStr[0]));
                        // 找到对应的结算类型
                        String relation = keyStr[1];
                        // The relation is mapped to a service name; a relation with no mapping
                        // yields a null name.
                        ISettleService service = ArApServiceAPIFactory.getSettleService(getServiceByRelation(relation));
                        service.assignSettle(param);
                    }
                    long endSettle = System.currentTimeMillis();
                    logger.info("IMPORTSETTLE_SETTLE_COST" + (endSettle - startSettle));
                    // Runs inside the transaction, so a failed save also rolls back the
                    // settlements.
                    disposeImportBill(settleArr, importSettleParam.isDisposeImportBill());
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } finally {
            // Runs whether settlement succeeds or throws, so the locks taken above do not stay
            // held.
            releaseSettleControl();
        }
        return resultMap;
    }

    /**
     * Filled on the first getServiceByRelation call and kept per instance.
     */
    Map<String, String> serviceMap = new HashMap<>(16);

    /**
     * Most relations map to themselves. The self relations gain a "settle" suffix, and "recsettle"
     * becomes "arrecsettle"; unknown relations return null.
     */
    protected String getServiceByRelation(String relation) {
        if (serviceMap.isEmpty()) {
            serviceMap.put("appaysettle", "appaysettle");
            serviceMap.put("payself", "payselfsettle");
            serviceMap.put("apself", "apselfsettle");
            serviceMap.put("aparsettle", "aparsettle");
            serviceMap.put("payrecsettle", "payrecsettle");
            serviceMap.put("aprecsettle", "aprecsettle");
            serviceMap.put("recsettle", "arrecsettle");
            serviceMap.put("arself", "arselfsettle");
            serviceMap.put("arapsettle", "arapsettle");
            serviceMap.put("recself", "recselfsettle");
            serviceMap.put("recpaysettle", "recpaysettle");
            serviceMap.put("arpaysettle", "arpaysettle");
        }
        return serviceMap.get(relation);
    }

    /**
     * Subclasses supply a settlement template looked up by service name.
     */
    protected abstract AbstractSettleTemplate getSettleService(String serviceName);

    /**
     * isDisposeImportBill is unboxed, so null throws. Records in either error list get
     * settleresult "2" and all others "1", then the whole array is saved.
     */
    protected void disposeImportBill(DynamicObject[] bills, Boolean isDisposeImportBill) {
        if (isDisposeImportBill) {
            List<Long> statusErr = (List<Long>) resultMap.get(ERRKEY_STATUS);
            List<Long> excessErr = (List<Long>) resultMap.get(ERRKEY_EXCESS);
            HashSet<Long> errSet = new HashSet<>(1);
            if (statusErr != null) {
                errSet.addAll(statusErr);
            }
            if (excessErr != null) {
                errSet.addAll(excessErr);
            }
            for (DynamicObject bill : bills) {
                Long id = bill.getLong("id");
                if (errSet.contains(id)) {
                    bill.set("settleresult", "2");
                } else {
                    bill.set("settleresult", "1");
                }
            }
            SaveServiceHelper.save(bills);
        }
    }


    void handleErrResult(long billId, String errType) {
        // Creates the list on first use for an error type and appends the record id.
        List<Long> excessErr = (List<Long>) resultMap.get(errType);
        if (excessErr == null) {
            excessErr = new ArrayList<>(1);
        }
        excessErr.add(billId);
        resultMap.put(errType, excessErr);
    }

    /**
     * 加互斥
     */
    private void addSettleControl(Map<String, Set<Long>> billMap) {
        // 申请互斥锁
        for (Map.Entry<String, Set<Long>> entry : billMap.entrySet()) {
            // One lock request per entity type, covering all of that type's bill ids.
            CommonSettleServiceHelper.settleAddMutexCtrl(entry.getValue(), entry.getKey(), false);
        }
    }

    /**
     * 释放互斥
     */
    private void releaseSettleControl() {
        CommonSettleServiceHelper.settleReleaseMutexCtrl();
    }
}
