/*
 * Entry points for per-bill mutual exclusion, plus helpers shared by the lock strategies. Each
 * addCtrl overload builds a BillConcuControlParam, has BillConcuCtrlStrategyFactory choose a
 * strategy and acquires the locks before returning it, and the caller must later call releaseCtrl.
 * addCtrlInTX does the same only inside an open transaction and ties the release to the end of
 * that transaction. getConCuCtrlMsg builds the conflict text that strategies throw.
 * buildLockParamListByIds and getCacheLockMapByBiz serve the cache-based strategy, which stores
 * one JSON map per business key, from entity code to lock entries.
 */
package kd.fi.arapcommon.service.concurrency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

public class ConcurrencyCtrlUtil {
    private static final Log logger = LogFactory.getLog(ConcurrencyCtrlUtil.class);
    
    /**
     *
     * 开启互斥锁控制，同单据的单据id相同将添加互斥锁
     * 使用者，应在使用后执行：IBillConcurrencyCtrlStrategy.releaseCtrl 释放锁
     * @param billEntity 实体编码
     * @param biz        业务标识，即addCtrl的业务场景，如settle,unsettle,verify,unverify
     * @param billIds    实体id 集合
     */
    public static IBillConcurrencyCtrlStrategy addCtrl(String billEntity, String biz, Set<Long> billIds) {

        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds);
        return addCtrl(param);
    }

    /**
     * 开启互斥锁控制，同单据的单据id相同将添加互斥锁
     * 使用者，应在使用后执行：IBillConcurrencyCtrlStrategy.releaseCtrl 释放锁
     * @param billEntity 实体编码
     * @param biz        业务标识，即addCtrl的业务场景，如settle,unsettle,verify,unverify
     * @param billIds    实体id 集合
     * @param needWait   是否需要等待可用锁
     */
    public static IBillConcurrencyCtrlStrategy addCtrl(String billEntity, String biz, Set<Long> billIds, boolean needWait) {
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds, needWait);
        return addCtrl(param);
    }

    /**
     * 开启互斥锁控制，同单据的单据id相同将添加互斥锁
     * 使用者，应在使用后执行：IBillConcurrencyCtrlStrategy.releaseCtrl 释放锁
     * @param param ID互斥锁控制参数
     */
    public static IBillConcurrencyCtrlStrategy addCtrl(BillConcuControlParam param) {
        // The strategy is returned only after its addCtrl has finished, so the caller owns
        // whatever it acquired; with the strategies shown, a conflict surfaces as a KDBizException
        // and no strategy is returned.
        IBillConcurrencyCtrlStrategy ctrlStrategy = BillConcuCtrlStrategyFactory.getCtrlStrategy(param);
        ctrlStrategy.addCtrl();
        return ctrlStrategy;
    }

    /**
     *
     * 开启互斥锁控制，同单据的单据id相同将添加互斥锁
     * 未开启事务时不加锁，事务结束后自动释放锁。
     * @param billEntity 实体编码
     * @param biz        业务标识，即addCtrl的业务场景，如settle,unsettle,verify,unverify
     * @param billIds    实体id 集合
     */
    public static void addCtrlInTX(String billEntity, String biz, Set<Long> billIds) {

        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds);
        addCtrlInTX(param);
    }

    /**
     * 开启互斥锁控制，同单据的单据id相同将添加互斥锁
     * 未开启事务时不加锁，事务结束后自动释放锁。
     * @param billEntity 实体编码
     * @param biz        业务标识，即addCtrl的业务场景，如settle,unsettle,verify,unverify
     * @param billIds    实体id 集合
     * @param needWait   是否需要等待可用锁
     */
    public static void addCtrlInTX(String billEntity, String biz, Set<Long> billIds, boolean needWait) {
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds, needWait);
        addCtrlInTX(param);
    }

    /**
     * 开启互斥锁控制，同单据的单据id相同将添加互斥锁
     * 未开启事务时不加锁，事务结束后自动释放锁。
     * @param param ID互斥锁控制参数
     */
    public static void addCtrlInTX(BillConcuControlParam param) {
        // Outside a transaction nothing is locked, because there would be no end-of-transaction
        // event to release the locks.
        if(!TX.inTX()) {
            logger.info("本地事务没有开启");
            return;
        }
        IBillConcurrencyCtrlStrategy ctrlStrategy = BillConcuCtrlStrategyFactory.getCtrlStrategy(param);
        ctrlStrategy.addCtrl();
        // onEnded runs on both commit and rollback, so the locks last as long as the transaction.
        // If addCtrl above throws, no listener is registered.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                if(ctrlStrategy != null) {
                    ctrlStrategy.releaseCtrl();
                }
            }
        });
    }

    /**
     * Turns a set of conflicting ids into a user message: the biz code is replaced by its display
     * name for the four known values, the entity's display name is added, and up to five bill
     * numbers are shown. If any argument is empty, a fixed diagnostic string is returned instead.
     */
    public static String getConCuCtrlMsg(String billEntity, String biz, Set<Long> ctrlIds) {
        logger.info("billEntity:"+billEntity+",biz:"+biz+",ctrlIds:"+ctrlIds);
        if(StringUtils.isEmpty(billEntity) || StringUtils.isEmpty(biz) || ObjectUtils.isEmpty(ctrlIds)){
            return "getConCuCtrlMsg-param is null";
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        String bizDesc = biz;
        if (ConcuCtrlBizEnum.SETTLE.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.SETTLE.getName();
        } else if (ConcuCtrlBizEnum.VERIFY.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.VERIFY.getName();
        } else if (ConcuCtrlBizEnum.WOFF.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.WOFF.getName();
        } else if (ConcuCtrlBizEnum.WRITEOFF.getValue().equals(biz)){
            bizDesc = ConcuCtrlBizEnum.WRITEOFF.getName();
        }

        //最多展示5张单据的单号
        int count = 0;
        // Takes the first five ids in the set's iteration order. For example, with seven
        // conflicting ids, five bill numbers are queried and "......" is appended because the size
        // is above 5.
        Set<Long> showIds = new HashSet<>(8);
        for (Long id : ctrlIds) {
            showIds.add(id);
            if (++count >= 5) {
                break;
            }
        }
        StringBuilder showBillsInfo = new StringBuilder();
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(billEntity);
        // Bill numbers are looked up only when the entity has a billno property; otherwise the
        // bracket in the message stays empty.
        if (dt != null && dt.getProperty("billno")!=null) {
            try (DataSet rows = QueryServiceHelper.queryDataSet("queryBillno", billEntity, "billno", new QFilter[]{new QFilter("id", "in",showIds)}, "")) {
                for(Row row : rows) {
                    showBillsInfo.append(row.getString("billno")).append(',');
                }
            }
            // Removes the comma appended after the last bill number.
            if (!ObjectUtils.isEmpty(showBillsInfo.toString())) {
                showBillsInfo.deleteCharAt(showBillsInfo.length() - 1);
            }
            if(ctrlIds.size() > 5) {
                showBillsInfo.append("......");
            }
        }

        // %1$s is the business description, %2$s the entity display name and %3$s the joined bill
        // numbers.
        return String.format(ResManager.loadKDString("并发冲突，申请互斥锁失败，当前存在正在进行%1$s相关业务的%2$s[%3$s]，请稍后再试。",
                "LightLockCtrlStrategy_0", "fi-arapcommon"),bizDesc,dataEntityType.getDisplayName(),showBillsInfo);
    }

    /**
     * 构造对应的AppCacheLockParam
     */
    public static List<AppCacheLockParam> buildLockParamListByIds(Set<Long> lockIds) {
        // Null or empty input returns an immutable empty list. Otherwise every entry created in
        // one call shares the current request's trace id and a single lock time.
        if (ObjectUtils.isEmpty(lockIds)) {
            return Collections.emptyList();
        }
        List<AppCacheLockParam> paramList = new ArrayList<>(lockIds.size());
        String traceId = RequestContext.get().getTraceId();
        Date lockTime = new Date();
        for(Long lockId : lockIds) {
            AppCacheLockParam param = new AppCacheLockParam(lockId, traceId, lockTime);
            paramList.add(param);
        }
        return paramList;
    }

    /**
     * 获取缓存中的内容，并转为lock对象，并且兼容历史缓存数据
     */
    public static Map<String, List<AppCacheLockParam>> getCacheLockMapByBiz(IAppCache cache, String biz) {
        // A fresh mutable map is returned on bad input or when nothing is cached, so callers can
        // put entries into it and write it back.
        Map<String, List<AppCacheLockParam>> lockMap = new HashMap<>(4);
        if(cache == null || StringUtils.isEmpty(biz)) {
            return lockMap;
        }
        String cacheLocks = null;
        try {
            // The current format caches the map as a JSON string. When the value still holds the
            // older format, reading it as a String fails and the catch converts it.
            cacheLocks = cache.get(biz,String.class);
        }catch(Exception e) {
            //历史缓存格式为 实体编码 -> id列表
            Map<String,List<Long>> historyLockMap = cache.get(biz,Map.class);
            for (Map.Entry<String,List<Long>> entry : historyLockMap.entrySet()) {
                List<Long> value = entry.getValue();
                if(ObjectUtils.isEmpty(value)) {
                    continue;
                }
                String key = entry.getKey();
                List<AppCacheLockParam> newLockParamList = new ArrayList<>(value.size());
                for(Long id : value) {
                    // Entries converted from the old format carry only the id; their trace id and
                    // lock time stay unset.
                    AppCacheLockParam lockParam = new AppCacheLockParam();
                    lockParam.setId(id);
                    newLockParamList.add(lockParam);
                }
                //兼容并更新缓存
                lockMap.put(key, newLockParamList);
            }
            // The converted map is written back as JSON with a one-day (86400 s) expiry, so later
            // reads take the string path.
            cache.put(biz, SerializationUtils.toJsonString(lockMap),86400);
            return lockMap;
        }
        if(StringUtils.isEmpty(cacheLocks)) {
            return lockMap;
        }
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        // Gson builds a Hashtable here because that type has a no-argument constructor. Dates in
        // the JSON must match the yyyy-MM-dd HH:mm:ss pattern.
        lockMap = gson.fromJson(cacheLocks,new TypeToken<Hashtable<String,List<AppCacheLockParam>>>() { }.getType());
        return lockMap;
    }

}
