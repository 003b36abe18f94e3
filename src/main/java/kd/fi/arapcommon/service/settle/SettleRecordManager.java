/*
 * Builds settlement records by picking one record-builder strategy from the scheme settings and
 * the age of the bills' data, then running it over the main (payment/receipt) and assistant
 * (receivable/payable) lists. Whether a batch counts as old data is decided by isUseOldSRBuild,
 * which combines the first main bill's settle version with the org allow-list in
 * SettleVersionServiceHelper. For transfer-pay and liquidation schemes on old data, the assistant
 * bills are loaded again by id to read their creation times and are split against an upgrade
 * cut-off, and only one group is built. Every builder is initialised with a SettleRecordBuildParam
 * before build is called.
 */
package kd.fi.arapcommon.service.settle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.service.settle.settlerecord.DiffCurrencySettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.EntryRelationSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.ISettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.OrdinalSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.ProportionNewSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.ProportionSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.RPAOrdinalSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.SettleRecordBuildParam;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 构造结算记录
 *
 */
public class SettleRecordManager {
	private static final Log logger = LogFactory.getLog(SettleRecordManager.class);

    /**
     * 构造结算记录的实际方法
     *
     * @param mainList 付款,收款单集合
     * @param asstList 应收，应付单集合
     * @param scheme 结算方案
     * @return
     */
    public static List<SettleRecordVO> buildSettleRecord(List<BillSettleVO> mainList, List<BillSettleVO> asstList,SettleSchemeVO scheme, String settleType) {
        // Assigned on every path through the nested branches and used once at the end; the
        // branches that split assistant bills return early with their own builder instead.
        ISettleRecordBuilder builder;
        // A settle-entry parameter of 1 selects detail-level settlement; any other value goes to
        // the plan-level branch.
        if(1 == scheme.getSettleEntryParam()){
            logger.info("settleParam:detail,settlerecord build use new");
            // Premium auto-settle still checks the data age here, choosing
            // ProportionSettleRecordBuilder for old data and ProportionNewSettleRecordBuilder
            // otherwise.
            if(scheme.isPremAutoSettle()){
                if(isUseOldSRBuild(mainList)){
                    builder =  new ProportionSettleRecordBuilder();
                }else{
                    builder =  new ProportionNewSettleRecordBuilder();
                }
            }else{
                // Without premium auto-settle, isOnlyByBotp schemes use entry relations, RPA
                // schemes the RPA ordinal builder, and all others the plain ordinal builder; the
                // same three-way choice recurs for plan-level data below.
                if(scheme.isOnlyByBotp()){
                    builder = new EntryRelationSettleRecordBuilder();
                }else{
                    if(scheme.isRpaSchemeSettle()){
                        builder = new RPAOrdinalSettleRecordBuilder();
                    }else{
                        builder = new OrdinalSettleRecordBuilder();
                    }
                }
            }
        }else{
            // Old plan-level data carries the most special cases; new data goes straight to the
            // isOnlyByBotp/RPA/ordinal choice further down.
            if(isUseOldSRBuild(mainList)){
                logger.info("settleParam:plan,settlerecord build use old");
                //老数据
                if(scheme.isPremAutoSettle()){
                    builder =  new ProportionSettleRecordBuilder();
                }else{
                    // Adjustment schemes on old data always use the ordinal builder, regardless of
                    // the isOnlyByBotp or RPA flags.
                    if(scheme.isAdjust()){
                        builder = new OrdinalSettleRecordBuilder();
                    } else if (scheme.isTransferPay()) {
                        // 按创建时间区分升级前后的单据
                        List<BillSettleVO> upgradeBeforeAsstList = new ArrayList<>(8);
                        // Sized for every assistant bill, since the grouping puts each one into
                        // one of the two lists.
                        List<BillSettleVO> upgradeAfterAsstList = new ArrayList<>(asstList.size());
                        // Fills both lists in place; with an empty asstList the helper's get(0)
                        // throws IndexOutOfBoundsException, so this branch needs at least one
                        // assistant bill.
                        groupForTransferSettle(asstList, upgradeBeforeAsstList, upgradeAfterAsstList);
                        // If any assistant bill predates the cut-off, this call builds records
                        // only for the pre-upgrade bills, using the ordinal builder, and does not
                        // build the post-upgrade group.
                        if (upgradeBeforeAsstList.size() > 0) {
                            logger.info("BIZ_V5.0.023 version execute old transfersettle");
                            ISettleRecordBuilder upgradeBeforeBuilder = new OrdinalSettleRecordBuilder();
                            upgradeBeforeBuilder.initParam(new SettleRecordBuildParam(scheme, settleType));
                            return upgradeBeforeBuilder.build(mainList, upgradeBeforeAsstList);
                        }
                        // Reached only when every assistant bill is after the cut-off; these bills
                        // are built from entry relations.
                        if (upgradeAfterAsstList.size() > 0) {
                            ISettleRecordBuilder upgradeAfterBuilder = new EntryRelationSettleRecordBuilder();
                            upgradeAfterBuilder.initParam(new SettleRecordBuildParam(scheme, settleType));
                            return upgradeAfterBuilder.build(mainList, upgradeAfterAsstList);
                        }
                        builder = new OrdinalSettleRecordBuilder();

                    }else if(scheme.isLiquidateSettle()){
                        List<BillSettleVO> upgradeBeforeAsstList = new ArrayList<>(8);
                        List<BillSettleVO> upgradeAfterAsstList = new ArrayList<>(asstList.size());
                        // Same split as the transfer branch, but it reads its own upgrade record,
                        // so each scheme type has its own cut-off.
                        groupForLiquidationSettle(asstList, upgradeBeforeAsstList, upgradeAfterAsstList);
                        if (upgradeBeforeAsstList.size() > 0) {
                            logger.info("BIZ_V6.0.001 version execute old liquidationsettle");
                            ISettleRecordBuilder upgradeBeforeBuilder = new OrdinalSettleRecordBuilder();
                            upgradeBeforeBuilder.initParam(new SettleRecordBuildParam(scheme, settleType));
                            return upgradeBeforeBuilder.build(mainList, upgradeBeforeAsstList);
                        }
                        if (upgradeAfterAsstList.size() > 0) {
                            ISettleRecordBuilder upgradeAfterBuilder = new EntryRelationSettleRecordBuilder();
                            upgradeAfterBuilder.initParam(new SettleRecordBuildParam(scheme, settleType));
                            return upgradeAfterBuilder.build(mainList, upgradeAfterAsstList);
                        }
                        builder = new OrdinalSettleRecordBuilder();
                    }else{
                        if(scheme.isOnlyByBotp()){
                            builder = new EntryRelationSettleRecordBuilder();
                        }else{
                            if(scheme.isRpaSchemeSettle()){
                                builder = new RPAOrdinalSettleRecordBuilder();
                            }else{
                                builder = new OrdinalSettleRecordBuilder();
                            }
                        }
                    }
                }
            }else{
                logger.info("settleParam:plan,settlerecord build use new");
                //新数据
                if(scheme.isOnlyByBotp()){
                    builder = new EntryRelationSettleRecordBuilder();
                }else{
                    if(scheme.isRpaSchemeSettle()){
                        builder = new RPAOrdinalSettleRecordBuilder();
                    }else{
                        builder = new OrdinalSettleRecordBuilder();
                    }
                }
            }
        }
        // initParam runs before build on every path, including the early returns above; the param
        // carries the scheme and settleType.
        builder.initParam(new SettleRecordBuildParam(scheme,settleType));
        return builder.build(mainList, asstList);
    }

    /**
     * 异币别结算记录构造方法
     *
     * @param mainList
     * @param asstList
     * @param scheme
     * @return
     */
    public static List<SettleRecordVO> buildDiffCurrencySettleRecord(List<BillSettleVO> mainList, List<BillSettleVO> asstList,SettleSchemeVO scheme, String settleType) {
        // Different-currency settlement skips all the scheme and version checks above and always
        // uses the different-currency builder.
        ISettleRecordBuilder builder = new DiffCurrencySettleRecordBuilder();
        builder.initParam(new SettleRecordBuildParam(scheme,settleType));
        return builder.build(mainList, asstList);
    }

    /**
     * 判断是否使用老数据的result 方式生成结算记录，升级后，新老数据共存
     * @param mainList
     * @return
     */
    private static boolean isUseOldSRBuild(List<BillSettleVO> mainList){
        boolean result = false;
        // Only the first main bill decides for the whole batch, so old and new bills mixed in one
        // mainList are treated alike; an empty list throws IndexOutOfBoundsException.
        BillSettleVO mainSettleVO=mainList.get(0);
        String settleVersion=mainSettleVO.getSettleVersion();
        // This is evaluated even when the version alone already marks the data as old; a null
        // version matches neither check below and falls through to the org test.
        boolean allowNewSettleByOrg= SettleVersionServiceHelper.isAllowNewSettleByOrg(mainSettleVO.getOrgId());
        //没执行完新结算升级或者新结算没开，就取老的result方式生成结算单头数据
        if("0".equals(settleVersion)||"".equals(settleVersion)){
            result= true;
        }else {
            // Example: with version "1" and the org missing from a non-empty allow-list the result
            // is true (old builder); with the org listed, or with no list configured, it is false.
            if (!allowNewSettleByOrg) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 根据创建日期来区分新老数据
     * @param asstList
     * @param upgradeBeforeAsstList
     * @param upgradeAfterAsstList
     */
    private static void groupForTransferSettle(List<BillSettleVO> asstList, List<BillSettleVO> upgradeBeforeAsstList
            , List<BillSettleVO> upgradeAfterAsstList) {
        // Duplicate assistant ids collapse into the set, so each bill is loaded once even when
        // several entries share it.
        Set<Long> billIds = asstList.stream().map(BillSettleVO::getId).collect(Collectors.toSet());
        // All assistant bills are assumed to share the entity of the first one; the load reads
        // only id and createtime.
        String billEntity = asstList.get(0).getBillEntity();
        DynamicObject[] bills = BusinessDataServiceHelper.load(billEntity, "id,createtime"
                , new QFilter[] {new QFilter("id", "in", billIds)});
        Map<Long, Boolean> billIdToDataVerMap = new HashMap<>(1);
        // The recorded time of the transfer data upgrade sets the cut-off; when no time is
        // recorded, a fixed built-in date is used instead.
        Date upgradeTime = UpgradeConfigHelper.getUpgradeTime("BIZ_V5.0.023_DataUpgrade");
        upgradeTime = upgradeTime == null ? DateUtils.parseDate("2023-07-10", "yyyy-MM-dd") : upgradeTime;
        for (DynamicObject bill : bills) {
            Date billCreateTime = bill.getDate("createtime");
            // Because the test is compareTo <= 0, a bill created exactly at the cut-off goes into
            // the pre-upgrade group.
            if (billCreateTime.compareTo(upgradeTime) <= 0) {
                billIdToDataVerMap.put(bill.getLong("id"), true);
            } else {
                billIdToDataVerMap.put(bill.getLong("id"), false);
            }
        }
        for (BillSettleVO billSettleVO: asstList) {
            long billId = billSettleVO.getId();
            // Every assistant id must come back from the load: the Boolean is unboxed directly, so
            // an id with no loaded bill throws NullPointerException.
            if (billIdToDataVerMap.get(billId)) {
                upgradeBeforeAsstList.add(billSettleVO);
            } else {
                upgradeAfterAsstList.add(billSettleVO);
            }
        }
    }

    /**
     * Mirrors groupForTransferSettle step for step and differs only in the upgrade record it
     * consults and in its fallback cut-off date.
     */
    private static void groupForLiquidationSettle(List<BillSettleVO> asstList, List<BillSettleVO> upgradeBeforeAsstList
            , List<BillSettleVO> upgradeAfterAsstList) {
        Set<Long> billIds = asstList.stream().map(BillSettleVO::getId).collect(Collectors.toSet());
        String billEntity = asstList.get(0).getBillEntity();
        DynamicObject[] bills = BusinessDataServiceHelper.load(billEntity, "id,createtime"
                , new QFilter[] {new QFilter("id", "in", billIds)});
        Map<Long, Boolean> billIdToDataVerMap = new HashMap<>(1);
        // Liquidation reads its own upgrade record and uses a different fixed fallback date when
        // that record is absent.
        Date upgradeTime = UpgradeConfigHelper.getUpgradeTime("BIZ_V6.0.001_DataUpgrade");
        upgradeTime = upgradeTime == null ? DateUtils.parseDate("2023-10-01", "yyyy-MM-dd") : upgradeTime;
        for (DynamicObject bill : bills) {
            Date billCreateTime = bill.getDate("createtime");
            if (billCreateTime.compareTo(upgradeTime) <= 0) {
                billIdToDataVerMap.put(bill.getLong("id"), true);
            } else {
                billIdToDataVerMap.put(bill.getLong("id"), false);
            }
        }
        for (BillSettleVO billSettleVO: asstList) {
            long billId = billSettleVO.getId();
            // Same precondition as the transfer grouping: a bill id missing from the loaded
            // results cannot be grouped and throws on unboxing.
            if (billIdToDataVerMap.get(billId)) {
                upgradeBeforeAsstList.add(billSettleVO);
            } else {
                upgradeAfterAsstList.add(billSettleVO);
            }
        }
    }
}
