/*
 * Checks whether one main-side inventory bill entry and one assistant-side receivable or payable
 * bill entry can be verified against each other, and runs that verification. Every toolbar click
 * first runs check(), which queries both bills by bill number and row number, gathers failure
 * messages and records the two bill ids in mainIds and asstIds. The messages refill the
 * entryentity grid. The verify button calls verify() only when check() returned no messages, so
 * verify() works on the ids that the same click's check() just recorded. The service is chosen
 * from the main entity and the business direction of the main bill's inventory scheme; the verify
 * type then selects verifyByBotp or verifyByCore.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.api.verify.IVerifyService;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * @Description :核销校验界面
 */
public class VerifyCheckPlugin extends AbstractFormPlugin {
    /**
     * Ids of the bills found by the last check(). verify() passes these to the service.
     */
    private Set<Long> mainIds = new HashSet<>(8);
    /**
     * Assistant bill id from the last check(). Both sets are cleared at the start of each check()
     * and receive at most one id each.
     */
    private Set<Long> asstIds = new HashSet<>(8);
    /**
     * Compared with the bizdirection of the inventory scheme's transceiver type. Only 0 selects
     * the inbound or sales-out services; any other value selects the return services.
     */
    private static final int BIZDIRECTION_IN = 0;
    private static final int BIZDIRECTION_OUT = 1;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are registered on "toolbarap" and "verify", and the switch below acts on the
        // item keys "checkbar" and "verify".
        addItemClickListeners("toolbarap", "verify");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // check() runs for every item key, including unhandled ones, so each click resets the id
        // sets. The grid is then emptied so that messages from an earlier click do not remain.
        List<String> items = check();
        getModel().deleteEntryData("entryentity");
        switch (evt.getItemKey()) {
            case "checkbar":
                if (items.size() > 0) {
                    // The grid was just emptied, so the row created in step i has index i, and
                    // setValue writes the message into that row.
                    for (int i = 0; i < items.size(); i++) {
                        getModel().createNewEntryRow("entryentity");
                        getModel().setValue("checkscope", items.get(i), i);
                    }
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("匹配成功", "VerifyCheckPlugin_15", "fi-arapcommon"));
                }
                break;
            case "verify":
                if (items.size() > 0) {
                    for (int i = 0; i < items.size(); i++) {
                        getModel().createNewEntryRow("entryentity");
                        getModel().setValue("checkscope", items.get(i), i);
                    }
                    getView().showErrorNotification(ResManager.loadKDString("匹配失败,请检查未通过检查项", "VerifyCheckPlugin_16", "fi-arapcommon"));
                } else {
                    // Reached only when check() found no problem, so mainIds and asstIds each hold
                    // the id that this click's check() just recorded.
                    verify();
                }
                break;
            default:
                break;
        }
    }

    /**
     * @description :根据场景和核销类型确定核销服务并执行核销
     */
    private void verify(){

        String mainEntity = (String) getModel().getValue("mainbillentity");
        String verifyType = (String) getModel().getValue("verifytype");
        //主方为采购收货单时使用收货核销服务
        IVerifyService service;
        // A purchase receipt main bill always uses the receipt service, without reading the
        // inventory scheme or its direction.
        if ("im_purreceivebill".equals(mainEntity)) {
            service = ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.APPURRECED.getValue());
        } else {
            service=getVerifyService();
        }
        SettleResult result;
        // Only the exact value "botp" uses BOTP matching. Any other value, null included, uses
        // core bill number matching, which is the same split check() uses to choose its rules.
        if ("botp".equals(verifyType)){
            result = service.verifyByBotp(mainIds,asstIds);
        }else {
            result = service.verifyByCore(mainIds,asstIds);
        }
        // When no settle record keys come back, no notification is shown.
        if (result.getSettleRecordPKs().size() > 0) {
            getView().showSuccessNotification(ResManager.loadKDString("核销成功", "VerifyCheckPlugin_17", "fi-arapcommon"));
        }

    }

    /**
     * @description :根据主方单据类型和业务方向确定核销服务
     * @return IVerifyService
     */
    private IVerifyService getVerifyService(){
        String mainEntity = (String) getModel().getValue("mainbillentity");
        // Loads only the invscheme field of the main bill recorded by check(), and reads the
        // scheme from the first loaded bill.
        DynamicObject[] mains = BusinessDataServiceHelper.load(mainEntity, "invscheme", new QFilter[]{new QFilter("id", "in", mainIds)});
        DynamicObject main = mains[0];
        Long invschemeId= main.getLong("invscheme.id");
        DynamicObject invscheme = BusinessDataServiceHelper.loadSingleFromCache(invschemeId, "im_invscheme");
        // The direction comes from the transceiver type referenced by the main bill's inventory
        // scheme.
        int direction=invscheme.getDynamicObject("transceivertype").getInt("bizdirection");
        // Example: im_purinbill with direction 0 maps to APPURIN, and with direction 1 to
        // APPURRETURN. Any entity not named here, such as im_saloutbill, falls to the sales-out or
        // sales-return services.
        if ("im_purinbill".equals(mainEntity)){
            if (BIZDIRECTION_IN==direction){
                return ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.APPURIN.getValue());
            }else {
                return ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.APPURRETURN.getValue());
            }
        }else if ("im_mdc_ominbill".equals(mainEntity)||"im_mdc_omcmplinbill".equals(mainEntity)){
            if (BIZDIRECTION_IN==direction){
                return ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.APOMIN.getValue());
            }else {
               return  ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.APOMINRETURN.getValue());
            }
        }else {
            if (BIZDIRECTION_IN==direction){
                return ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.ARSALOUT.getValue());
            }else{
                return ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.ARSALRETURN.getValue());
            }
        }
    }

    /**
     * Returns the list of failure messages, which is empty when the pair can be verified. The
     * missing-bill, zero-quantity and logistics checks return immediately because later checks
     * need that data. From the organisation check onward, every failing rule adds its own message.
     */
    public List<String> check() {
        List<String> items = new ArrayList<>(16);
        mainIds.clear();
        asstIds.clear();
        // 校验主方单据状态、未核销数量
        String verifytype = (String) getModel().getValue("verifytype");
        String mainEntity = (String) getModel().getValue("mainbillentity");
        String mainBillNo = (String) getModel().getValue("mainbillno"); // 主方单据编号
        // Row numbers are read as int, and each filter compares them with the entry seq of the
        // bill.
        int mainRowNum = (int) getModel().getValue("mainrownum"); // 主方行号
        String asstEntity = (String) getModel().getValue("asstbillentity");
        String asstBillNo = (String) getModel().getValue("asstbillno");
        int asstRowNum = (int) getModel().getValue("asstrownum"); // 辅方行号
        // 查询主方未核销数量
        QFilter mainFilter = new QFilter("billno", "=", mainBillNo).and(new QFilter("billentry.seq", "=", mainRowNum));
        // The filter combines a header field with an entry field, so each result row is one
        // matching entry row, and only the first row is used.
        DynamicObjectCollection mains = getBills(mainEntity, mainFilter);
        // 检查主方单据是否存在
        if (mains.size() == 0) {
            items.add(ResManager.loadKDString("主方单据不存在，请检查", "VerifyCheckPlugin_0", "fi-arapcommon"));
            return items;
        }
        // 记录主方单据id
        DynamicObject main = mains.get(0);
        mainIds.add(main.getLong("id"));
        BigDecimal mainUnVerifyQty = main.getBigDecimal("billentry.unverifyqty");
        // 主方未核销数量为0
        if (mainUnVerifyQty.compareTo(BigDecimal.ZERO) == 0) {
            items.add(ResManager.loadKDString("主方单据未核销数量为0，请检查", "VerifyCheckPlugin_1", "fi-arapcommon"));
            return items;
        }
        boolean isLogistics = main.getBoolean("billentry.logisticsbill");
        if (isLogistics) {
            items.add(ResManager.loadKDString("主方单据为物流单据，不参与核销", "VerifyCheckPlugin_2", "fi-arapcommon"));
            return items;
        }
        // AP finance bills keep their rows under detailentry, while other assistant entities use
        // entry. The same choice is made in botpVerifyCheck.
        String asstEntryField = "ap_finapbill".equals(asstEntity) ? "detailentry.seq" : "entry.seq";
        // 校验辅方单据存在
        QFilter asstFilter = new QFilter("billno", "=", asstBillNo).and(new QFilter(asstEntryField, "=", asstRowNum));
        DynamicObjectCollection assts = getBills(asstEntity, asstFilter);
        // 辅方单据不存在，返回校验字符串
        if (assts.size() == 0) {
            items.add(ResManager.loadKDString("辅方单据不存在，请检查", "VerifyCheckPlugin_3", "fi-arapcommon"));
            return items;
        }
        // 校验主辅方组织、往来户、数量方向、赠品属性
        DynamicObject asst = assts.get(0);
        asstIds.add(asst.getLong("id"));
        // Built before the comparisons so that the counterpart check below can compare master data
        // ids.
        Map<Long,Long> asstactIdToMasterIdMap= buildMapForAsstactIdToMasterId(asstEntity,main,asst);
        Long mainOrg= main.getLong("billentry.entrysettleorg");
        Long asstOrg= asst.getLong("org");
        // 组织不相同，返回校验字符串
        if (!mainOrg.equals(asstOrg)) {
            items.add(ResManager.loadKDString("主辅方结算组织不一致，请检查", "VerifyCheckPlugin_4", "fi-arapcommon"));
        }
        Long mainAsstId = main.getLong("asstact");
        Long asstAsstId = asst.getLong("asstact");

        // 往来户不相同，返回校验字符串
        if (!mainAsstId.equals(asstAsstId) && !asstactIdToMasterIdMap.get(mainAsstId).equals(asstactIdToMasterIdMap.get(asstAsstId)) ) {
            items.add(ResManager.loadKDString("主辅方往来户不一致，请检查", "VerifyCheckPlugin_5", "fi-arapcommon"));
        }
        // 校验主辅方核销数量方向
        BigDecimal asstQty = asst.getBigDecimal("quantity");
        // 核销数量方向相反
        if (mainUnVerifyQty.signum() != asstQty.signum()) {
            items.add(ResManager.loadKDString("主辅方单据数量方向相反，请检查", "VerifyCheckPlugin_6", "fi-arapcommon"));
        }
        boolean mainIspresent=main.getBoolean("ispresent");
        boolean asstIspresent=asst.getBoolean("ispresent");
        if (mainIspresent!=asstIspresent){
            items.add(ResManager.loadKDString("主辅方赠品属性不一致", "VerifyCheckPlugin_7", "fi-arapcommon"));
        }
        // Rule-specific messages are appended after the common ones, so the grid can list several
        // failures at once.
        if ("botp".equals(verifytype)) {
            // 校验Botp关系是否相同
            List<String> botpCheckItems = botpVerifyCheck(mainEntity, asstEntity, main, asst);
            items.addAll(botpCheckItems);
        }else {
            // 按核心单据号校验
            List<String> coreCheckItems = coreVerifyCheck(main, asst);
            items.addAll(coreCheckItems);
        }
        return items;
    }

    /**
     * @description :按核心单据号校验主辅方信息
     * @return: java.util.List<java.lang.String>
     * @param main 主方单据
     * @param asst 辅方单据
     */
    private List<String> coreVerifyCheck(DynamicObject main, DynamicObject asst) {
        List<String> items = new ArrayList<>(16);

        // 获取辅方组织ID
        long orgId =asst.getLong("org");

        // 获取辅方单据标识
        String asstEntity = (String) getModel().getValue("asstbillentity");
        boolean coreBillVerifyparam;
        // 辅方是应付款
        if ("ap_finapbill".equals(asstEntity)){
            coreBillVerifyparam=(boolean)SystemParameterHelper.getAPAppParameter(orgId,"ap_020");
        }else {
            coreBillVerifyparam=(boolean)SystemParameterHelper.getARAppParameter(orgId,"ar_014");
        }
        // 主方物料版本号
        Long mainVersion=main.getLong("version");
        // 辅方物料版本号
        Long asstVersion=asst.getLong("version");
        // 主方辅助属性
        String mainAuxpty=main.getString("auxpty");
        // 辅方辅助属性
        String asstAuxpty=asst.getString("auxpty");
        // 主方配置号
        Long mainConfiguredcode=main.getLong("configuredcode");
        // 辅方配置号
        Long asstConfiguredcode=asst.getLong("configuredcode");
        // 主方跟踪号
        Long mainTracknumber=main.getLong("tracknumber");
        // 辅方跟踪号
        Long asstTracknumber=asst.getLong("tracknumber");
        // 主方核心单据号
        String mainCoreBillNo=main.getString("corebillno");
        // 辅方核心单据号
        String asstCoreBillNo=asst.getString("corebillno");
        // 主方核心单据行号
        int mainCoreEntrySeq=main.getInt("corebillentryseq");
        // 辅方核心单据行号
        int asstCoreEntrySeq=asst.getInt("corebillentryseq");
        // 核销参数未启用
        if (!coreBillVerifyparam) {
            items.add(ResManager.loadKDString("按核心单据号核销参数未开启", "VerifyCheckPlugin_8", "fi-arapcommon"));
        }

        // Fails when the main core bill number is absent, its row number is 0, or either value
        // differs. Example: main "X" row 2 against assistant "X" row 3 fails on the row number.
        if (mainCoreBillNo == null || mainCoreEntrySeq == 0 || !mainCoreBillNo.equals(asstCoreBillNo) || mainCoreEntrySeq!=asstCoreEntrySeq) {
            items.add(ResManager.loadKDString("主辅方核心单据号或核心单据行号不一致", "VerifyCheckPlugin_9", "fi-arapcommon"));
        }
        // 主辅方物料版本号不一致错误提示
        if (!mainVersion.equals(asstVersion))  {
            items.add(ResManager.loadKDString("主辅方物料版本号不一致", "VerifyCheckPlugin_10", "fi-arapcommon"));
        }
        // 主辅方物料辅助属性不一致错误提示
        if (!mainAuxpty.equals(asstAuxpty)) {
            items.add(ResManager.loadKDString("主辅方物料辅助属性不一致", "VerifyCheckPlugin_11", "fi-arapcommon"));
        }
        // 主辅方配置号不一致错误提示
        if (!mainConfiguredcode.equals(asstConfiguredcode)) {
            items.add(ResManager.loadKDString("主辅方配置号不一致", "VerifyCheckPlugin_12", "fi-arapcommon"));
        }
        // 主辅方跟踪号不一致错误提示
        if (!mainTracknumber.equals(asstTracknumber)) {
            items.add(ResManager.loadKDString("主辅方跟踪号不一致", "VerifyCheckPlugin_13", "fi-arapcommon"));
        }

        return items;
    }

    /**
     * @description :按botp关系校验主辅方信息
     * @return: java.util.List<java.lang.String>
     * @param mainEntity 主方标识
     * @param asstEntity 辅方标识
     * @param main 主方单据
     * @param asst 辅方单据
     */
    private List<String> botpVerifyCheck(String mainEntity, String asstEntity, DynamicObject main, DynamicObject asst) {
        List<String> items = new ArrayList<>(16);
        // 按botp匹配逻辑，获取主辅方单据上下游关联关系
        String entryType = "ap_finapbill".equals(asstEntity) ? "detailentry" : "entry";
        String entryIDFields = "ap_finapbill".equals(asstEntity) ? "detailentry.id" : "entry.id";
        // 以辅方单据id、辅方单据分录id取其在主方单据上的源分录id
        Map<Long, Long> entryRowBotpMap = BOTPHelper.loadSourceRowIdsMap(asstEntity, entryType,new Long[] {asst.getLong("id")}, new Long[] {asst.getLong(entryIDFields)}
                ,mainEntity);
        // A failure is reported when no source row is found or it differs from the main entry.
        if (entryRowBotpMap.get(asst.getLong(entryIDFields))==null || !entryRowBotpMap.get(asst.getLong(entryIDFields)).equals(main.getLong("billentry.id"))){
            items.add(ResManager.loadKDString("主辅方分录没有关联关系，请检查", "VerifyCheckPlugin_14", "fi-arapcommon"));
            return items;
        }
        return items;
    }

    /**
     * @description : 获取主辅方单据，主方需带出未核销数量、物流，辅方不应带出
     * @return: kd.bos.dataentity.entity.DynamicObjectCollection
     * @param entity 业务单据标识
     * @param filter 主、辅过滤
     */
    private DynamicObjectCollection getBills(String entity, QFilter filter) {

        if ("ap_finapbill".equals(entity)) {
            return QueryServiceHelper.query(entity,
                    "id,asstact,org,detailentry.id,detailentry.quantity quantity,detailentry.e_materialversion version"
                            + ",detailentry.e_assistantattr auxpty,detailentry.configuredcode configuredcode,detailentry.tracknumber tracknumber,"
                            + "detailentry.corebillno corebillno,detailentry.corebillentryseq corebillentryseq,detailentry.ispresent ispresent", new QFilter[]{filter});
        } else if ("ar_revcfmbill".equals(entity)) {
            return QueryServiceHelper.query(entity,
                    "id,asstact,org,entry.id,entry.e_quantity quantity,entry.e_materialversion version,"
                            + "entry.e_assistantattr auxpty,entry.configuredcode configuredcode,entry.tracknumber tracknumber,"
                            + "entry.e_corebillno corebillno,entry.e_corebillentryseq corebillentryseq,entry.e_ispresent ispresent", new QFilter[]{filter});
        } else if ("im_saloutbill".equals(entity)) { // 销售出库单以结算客户作为往来户
            // For sales out bills asstact is the settle customer. The final branch uses the
            // invoice supplier.
            return QueryServiceHelper.query(entity,
                    "id,billentry.mversion version,billentry.auxpty auxpty,billentry.configuredcode configuredcode,"
                            + "billentry.tracknumber tracknumber,billentry.unverifyqty,billentry.id,"
                            + "billentry.mainbillnumber corebillno,billentry.mainbillentryseq corebillentryseq,billentry.logisticsbill,"
                            + "billentry.ispresent ispresent,billentry.settlecustomer asstact,billentry.entrysettleorg", new QFilter[]{filter});
        } else {
            return QueryServiceHelper.query(entity,
                    "id,billentry.mversion version,billentry.auxpty auxpty,billentry.configuredcode configuredcode,"
                            + "billentry.tracknumber tracknumber,billentry.unverifyqty,billentry.id,"
                            + "billentry.mainbillnumber corebillno,billentry.mainbillentryseq corebillentryseq,billentry.logisticsbill,"
                            + "billentry.ispresent ispresent,billentry.invoicesupplier asstact,billentry.entrysettleorg", new QFilter[]{filter});

        }
    }

    /**
     * @description :获取主辅方往来户id与其主数据id的对应关系
     * @param asstEntity 辅方标识
     * @param main 主方单据
     * @param asst 辅方单据
     */
    private static Map<Long,Long> buildMapForAsstactIdToMasterId(String asstEntity, DynamicObject main, DynamicObject asst) {
        // Maps each counterpart id to its master id, using the supplier base data when the
        // assistant is an AP finance bill and customer data otherwise.
        Map<Long,Long> asstactIdToMasterIdMap=new HashMap<>(16);

        // A set is used so that a shared counterpart id is queried only once.
        Set<Long> asstactIds = new HashSet<>(2);
        asstactIds.add(main.getLong("asstact"));
        asstactIds.add(asst.getLong("asstact"));

        String asstType= "ap_finapbill".equals(asstEntity)?"bd_supplier":"bd_customer";
        String selectField="id,masterid";

        DynamicObjectCollection asstactCollection=QueryServiceHelper.query(asstType,selectField
                , new QFilter[] {new QFilter("id", "in", asstactIds)});
        asstactIdToMasterIdMap.putAll(asstactCollection.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("masterid"))));
        return asstactIdToMasterIdMap;
    }
}
