/*
 * Writes the outcome of a settlement back to linked upstream orders or contracts. invoke stops
 * early on empty input or when isGoNextStep finds no row linked to a core bill or contract.
 * Otherwise prepareParam fills shared instance maps: bills and entry rows by id, each row's settle
 * amount before write-back, and settle record entries grouped per bill or per entry. It then hands
 * off to the subclass's buildWriteBackParamAndCall, which reads those maps and sends its parameter
 * maps in batches through callSCMC. initParam must run first, since scheme is read throughout, and
 * subclasses must set entryName and eSettleAmtName.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.settle.callscmc.build.CallOrderConParamBuilderFactory;
import kd.fi.arapcommon.service.settle.callscmc.build.ICallOrderConParamBuilder;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractCallOrderConService implements ICallOrderConInvoker {
    protected static final Log logger = LogFactory.getLog(AbstractCallOrderConService.class);
    /**
     * callSCMC flushes only once the pending list holds more than this, so a non-final flush sends
     * 1001 parameter maps.
     */
    private static final int MAX_SIZE = 1000;

    /**
     * Set by initParam. A getSettleEntryParam value of 1 switches grouping from main bill id to
     * main entry id, and isSettle is passed to every write-back call.
     */
    protected SettleSchemeVO scheme;
    // 是否主业务组织
    protected boolean isMain = false;
    // 单据分录标识，此参数不同就区分了是应收还是应付
    protected String entryName = "";
    // 分摊金额标识
    protected String eSettleAmtName = "";
    //上游单据id标识
    protected String eCoreBillIdName = "corebillid";
    /**
     * Entry field holding the linked contract id. Together with eCoreBillIdName it decides in
     * isGoNextStep whether any row links upstream.
     */
    protected String eConBillIdName = "e_conbillid";

    protected ICallOrderConParamBuilder orderConParamBuilder; // 回写参数构造器

    /**
     * Maps an entry id to the eSettleAmtName value the row had before this write-back, taken from
     * wbBeforeBills or loaded through BusinessDataServiceHelper. Subtracting it from the current
     * value gives the amount this settlement changed on the row.
     */
    protected Map<Long, BigDecimal> wbBeforeAmountMap = new HashMap<>(64);

    protected Map<Long, DynamicObject> mainBillMap = new HashMap<>(64); // 本次结算的主单据
    protected Map<Long, DynamicObject> mainBillEntryMap = new HashMap<>(64); // 本次结算主单分录
    protected Map<Long, DynamicObject> asstBillMap = new HashMap<>(64); // 本次结算辅助单据
    protected Map<Long, DynamicObject> asstBillEntryMap = new HashMap<>(64); // 本次结算辅助单据分录
    /**
     * Holds settle record entries merged per key. The key is the main bill entry id when
     * getSettleEntryParam is 1, otherwise the main bill id.
     */
    protected Map<Long, List<SettleRecordEntryVO>> settleRecordsMap = new HashMap<>(64);

    /**
     * Only scheme and isMain are taken from the parameter here.
     */
    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        this.scheme = callSCMCParam.getScheme();
        this.isMain = callSCMCParam.isMain();
    }

    /**
     * Passes null before-bills, so prepareMainParam loads the pre-write-back amounts itself.
     */
    @Override
    public void invoke(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills) {
        invoke(settleRecords, wbAfterBills, null);
    }

    @Override
    public void invoke(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills, DynamicObject[] wbBeforeBills) {
        logger.info("AbstractCallOrderConService.invoke start , use:" + this.getClass().getSimpleName());
        // An empty record list or bill array ends the call here, which guarantees that
        // settleRecords.get(0) and wbAfterBills[0] exist in the later steps.
        if (ObjectUtils.isEmpty(settleRecords) || ObjectUtils.isEmpty(wbAfterBills)) {
            return;
        }
        logger.info("AbstractCallOrderConService.invoke isGoNextStep start");
        if (!isGoNextStep(settleRecords, wbAfterBills)) {
            // 符合以下条件才往下走
            // 不是主业务组织或者是主业务组织但无需处理采购入库单、合同单场景则终止
            // 非不结算模式则文本字段参数的值不为true
            return;
        }
        // 准备给回写入参做好前期数据准备
        logger.info("AbstractCallOrderConService.invoke prepareParam start");
        long start = System.currentTimeMillis();
        prepareParam(settleRecords, wbAfterBills, wbBeforeBills);
        logger.info("AbstractCallOrderConService.invoke prepareParam end,cost time is :" + (System.currentTimeMillis() - start));
        // 匹配获取回写入参并调用回写
        start = System.currentTimeMillis();
        // Preparation has to finish first, because this step reads the maps and the
        // orderConParamBuilder that prepareParam fills.
        buildWriteBackParamAndCall(wbAfterBills);
        logger.info("AbstractCallOrderConService.invoke buildWriteBackParamAndCall end,cost time is :" + (System.currentTimeMillis() - start));
    }

    /**
     * 通过结算记录VO、本次单据准备必要数据
     *
     * @param settleRecords
     * @param wbAfterBills
     */
    protected void prepareParam(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills, DynamicObject[] wbBeforeBills) {

        // 获取所有需要的数据
        // 预先准备好主单数据、单据信息
        prepareMainParam(wbAfterBills, wbBeforeBills);
        // 准备辅助数据
        prepareAsstParam(settleRecords);
        // 准备好结算记录数据
        prepareSettleRecordParam(settleRecords);
        // 处理参数构造器
        prepareBuildParamService(settleRecords, wbAfterBills);
    }

    /**
     * 准备辅助单据
     *
     * @param settleRecords
     */
    protected abstract void prepareAsstParam(List<SettleRecordVO> settleRecords);

    /**
     * 判断当前单据是否符合要求
     *
     * @return
     */
    protected abstract boolean isMainBillLegal(DynamicObject mainBill);

    /**
     * 判断是否需要继续进行下一步
     *
     * @return
     */
    protected boolean isGoNextStep(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills) {
        // 判断开关参数是否关闭，关闭则直接返回
        if ("true".equals(StdConfig.get("isCancelWriteBackPurAndCon"))) {
            // A config value of exactly "true" for isCancelWriteBackPurAndCon turns off write-back
            // before any bill is inspected.
            return false;
        }

        // 判断分录是否关联了上游单据或者合同单
        for (DynamicObject finApBill : wbAfterBills) {
            // Returns true at the first row, in any bill, with a nonzero core bill id or contract
            // id. If no row is linked, the result is false.
            DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection(entryName);
            for (DynamicObject detailRow : detailEntry) {
                if ((0 != detailRow.getLong(eCoreBillIdName)) || (0 != detailRow.getLong(eConBillIdName))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 单据匹配回写关系
     */
    protected abstract void buildWriteBackParamAndCall(DynamicObject[] wbAfterBills);

    /**
     * 准备处理参数构造器
     *
     * @param settleRecords
     */
    private void prepareBuildParamService(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills) {
        // The builder for the whole call is chosen from the first settle record's bill entity
        // only.
        SettleRecordVO settleRecordVO = settleRecords.get(0);
        String billEntity = settleRecordVO.getBillEntity();
        orderConParamBuilder = CallOrderConParamBuilderFactory.getBuildCallOrderConParamService(billEntity);
        // 封装组织内外部参数
        CallSCMCParam callSCMCParam = new CallSCMCParam();
        callSCMCParam.setScheme(scheme);
        // Internal-unit flags are looked up per bill type. Finance bills pass the bills
        // themselves, pay bills pass payee ids as suppliers and receipt bills pass payer ids as
        // customers. Any other entity leaves this map empty.
        Map<Long, Boolean> assactInterMap = new HashMap<>(8);
        if ("ap_finapbill".equals(billEntity) || "ar_finarbill".equals(billEntity)) {
            assactInterMap = AsstactHelper.isExistInternalBusinessUnit(wbAfterBills);
        } else if ("cas_paybill".equals(billEntity)) {
            Set<Long> supplierIds = new HashSet<>(64);
            for (DynamicObject casPayBill : wbAfterBills) {
                supplierIds.add(casPayBill.getLong("payee"));
            }
            assactInterMap = AsstactHelper.isExistInternalBusinessUnit("bd_supplier", supplierIds.toArray(new Long[0]));
        } else if ("cas_recbill".equals(billEntity)) {
            Set<Long> asstIds = new HashSet<>(64);
            for (DynamicObject recBillInfo : wbAfterBills) {
                asstIds.add(recBillInfo.getLong("payer"));
            }
            assactInterMap = AsstactHelper.isExistInternalBusinessUnit("bd_customer", asstIds.toArray(new Long[0]));
        }
        callSCMCParam.setAssactInterMap(assactInterMap);
        // The builder receives the scheme and the flags here, before any buildParam call made by
        // the subclass or its helpers.
        orderConParamBuilder.initParam(callSCMCParam);
    }

    /**
     * 准备结算记录信息
     *
     * @param settleRecords
     */
    private void prepareSettleRecordParam(List<SettleRecordVO> settleRecords) {
        for (SettleRecordVO settleRecord : settleRecords) {
            List<SettleRecordEntryVO> entrys = settleRecord.getEntrys();
            // Records that share a key have their entries appended to one list. For example, two
            // records for the same bill, with entries [a] and [b], end up under the bill id as [a,
            // b].
            if (1 == scheme.getSettleEntryParam()) {
                List<SettleRecordEntryVO> allAsstRecords = settleRecordsMap.getOrDefault(settleRecord.getMainBillEntryId(), new ArrayList<>(64));
                allAsstRecords.addAll(entrys);
                settleRecordsMap.put(settleRecord.getMainBillEntryId(), allAsstRecords);
                continue;
            }
            List<SettleRecordEntryVO> allAsstRecords = settleRecordsMap.getOrDefault(settleRecord.getMainBillId(), new ArrayList<>(64));
            allAsstRecords.addAll(entrys);
            settleRecordsMap.put(settleRecord.getMainBillId(), allAsstRecords);
        }
    }

    /**
     * 准备主业务单据参数
     *
     * @param wbAfterBills
     * @param wbBeforeBills
     */
    private void prepareMainParam(DynamicObject[] wbAfterBills, DynamicObject[] wbBeforeBills) {
        // Indexes every current bill and its entryName rows by id, for later lookup.
        for (DynamicObject mainBill : wbAfterBills) {
            mainBillMap.put(mainBill.getLong("id"), mainBill);
            DynamicObjectCollection detailEntry = mainBill.getDynamicObjectCollection(entryName);
            for (DynamicObject detail : detailEntry) {
                mainBillEntryMap.put(detail.getLong("id"), detail);
            }
        }

        // Without before-bills, only the entry ids and the settle amount field are loaded, for the
        // same bill ids and for the entity type of wbAfterBills[0]; invoke has already ensured
        // that this element exists.
        if (wbBeforeBills == null) {
            List<String> selectors = new ArrayList<>(2);
            selectors.add(entryName + ".id");
            selectors.add(eSettleAmtName);
            String entityName = wbAfterBills[0].getDataEntityType().getName();
            wbBeforeBills = BusinessDataServiceHelper.load(entityName,
                    String.join(",", selectors),
                    new QFilter[]{new QFilter("id", "in", mainBillMap.keySet())});
        }

        // In both cases the amounts are keyed by entry id, so before and after rows are matched by
        // id, not by position.
        for (DynamicObject wbBeforeBill : wbBeforeBills) {
            DynamicObjectCollection wbBeforeEntry = wbBeforeBill.getDynamicObjectCollection(entryName);
            for (DynamicObject wbBeforeDetail : wbBeforeEntry) {
                wbBeforeAmountMap.put(wbBeforeDetail.getLong("id"), wbBeforeDetail.getBigDecimal(eSettleAmtName));
            }
        }
    }

    /**
     * Call this with isFinal false after each addition and with true once at the end. The list is
     * sent when it holds more than MAX_SIZE entries or, at the end, whenever it is not empty. Each
     * batch goes to both writeBackPurOrderOrContract and writeBackSalOrderOrContract with the
     * scheme's isSettle flag, and the list is then cleared for reuse.
     */
    protected void callSCMC(List<Map<String, Object>> allWriteBackParams, boolean isFinal) {
        if ((allWriteBackParams.size() > MAX_SIZE) || (isFinal && !allWriteBackParams.isEmpty())) {
            Settle4ScmcHelper.writeBackPurOrderOrContract(allWriteBackParams, scheme.isSettle());
            Settle4ScmcHelper.writeBackSalOrderOrContract(allWriteBackParams, scheme.isSettle());
            allWriteBackParams.clear();
        }
    }


}
