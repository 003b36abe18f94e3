/*
 * Keeps bill locks in the application cache of app "ap". For each biz key, the cache holds a JSON
 * map from entity code to lock entries, and a reentrant distributed lock keyed by account and biz
 * serializes each read-modify-write of that map. addCtrl records the requested ids only when none
 * of them is already listed for the entity. Otherwise it throws at once, or, when waiting is
 * allowed, retries about once a second for up to 60 attempts. releaseCtrl removes the ids again.
 * Every write resets a one-day expiry on the biz entry.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基于应用缓存和分布式锁的互斥锁控制
 */
public class LightLockCtrlNoDBStrategy  implements IBillConcurrencyCtrlStrategy {
    private static final Log logger = LogFactory.getLog(LightLockCtrlNoDBStrategy.class);
    private String appId = "ap";
    private final int LOCK_EXPIRE_TIME = 86400;

	private BillConcuControlParam param;
    private IAppCache cache;
    private String dLockKey;

    public LightLockCtrlNoDBStrategy(BillConcuControlParam  param) {
        // The account id keeps the distributed locks of different accounts apart. The biz value is
        // appended per call, so each biz has its own distributed lock and its own cache entry.
        dLockKey = "arap-lockctrl-" + CacheKeyUtil.getAcctId();
    	this.param = param;
        this.cache = AppCache.get(appId);
    }
    @Override
    public BillConcuControlParam getCtrlParam() {
    	return this.param;
    }

    @Override
    public void addCtrl() {
    	// A null parameter locks nothing and raises no error.
    	if(param == null) {
    		 logger.info("LightLockCtrlNoDBStrategy addCtrl param is null;return;");
    		 return;
    	 }
    	//请求锁次数
    	int try_again = 1;
    	logger.info("LightLockCtrlNoDBStrategy addCtrl begin:" + param);
    	doAddCtrl(param, try_again);
    }

    @Override
    public void releaseCtrl() {
    	 if(param == null) {
    		 logger.info("LightLockCtrlNoDBStrategy releaseCtrl param is null;return;");
    		 return;
    	 }
    	 Set<Long> billIds = param.getBillIds();
    	 String billEntity = param.getBillEntity();
	     String biz = param.getBiz();
		 if(ObjectUtils.isEmpty(billEntity) || ObjectUtils.isEmpty(biz) || ObjectUtils.isEmpty(billIds)) {
			 logger.info("LightLockCtrlNoDBStrategy releaseCtrl param property is null;return;" + param);
			 return ;
		 }
		 // This is the same distributed lock that doAddCtrl takes, so a release cannot interleave
		 // with an add's read and write of the same map.
		 DLock lock = DLock.createReentrant(dLockKey + "-" + biz);
		 lock.fastMode();
		 lock.lock();
		 try {
			 Map<String, List<AppCacheLockParam>> lockMap = ConcurrencyCtrlUtil.getCacheLockMapByBiz(cache, biz);
			 if(lockMap != null && lockMap.size() > 0) {
				 List<AppCacheLockParam> billLockParamList = lockMap.get(billEntity);
				 if(!ObjectUtils.isEmpty(billLockParamList)) {
					 // Removes every entry whose id is among this parameter's ids, whatever trace
					 // id or lock time it carries.
					 billLockParamList.removeIf(billLockParam->billIds.contains(billLockParam.getId()));
					 lockMap.put(billEntity, billLockParamList);
					 // The rewritten map gets a fresh one-day expiry.
					 cache.put(biz, SerializationUtils.toJsonString(lockMap),LOCK_EXPIRE_TIME);
				 }
			 }
		 } finally {
			 lock.unlock();
		 }
    }
    
    private void doAddCtrl(BillConcuControlParam param,int try_again) {
    	Set<Long> billIds = param.getBillIds();
    	 String billEntity = param.getBillEntity();
	     String biz = param.getBiz();
		 // With an empty entity, biz or id set, nothing is locked and no error is raised.
		 if(ObjectUtils.isEmpty(billEntity) || ObjectUtils.isEmpty(biz) || ObjectUtils.isEmpty(billIds)) {
			 logger.info("LightLockCtrlNoDBStrategy param property is null;return;" + param);
			 return ;
		 }
		 
		 DLock lock = DLock.createReentrant(dLockKey + "-" + biz);
		 lock.fastMode();
		 lock.lock();
		 boolean locked = true;
		 try {
			 // The map is read only while the distributed lock is held, so the check below and the
			 // write that follows see the same state.
			 Map<String, List<AppCacheLockParam>> lockMap = ConcurrencyCtrlUtil.getCacheLockMapByBiz(cache, biz);
			 List<AppCacheLockParam> billLockParamList = lockMap.get(billEntity);
			 // With no entries for this entity, all requested ids are recorded at once.
			 if(billLockParamList == null || billLockParamList.size() == 0) {
				 lockMap.put(billEntity,ConcurrencyCtrlUtil.buildLockParamListByIds(billIds));
			     cache.put(biz, SerializationUtils.toJsonString(lockMap),LOCK_EXPIRE_TIME);
			     return;
			 }
			 
			 Set<Long> billLockIdSet = billLockParamList.stream().map(billLockParam->billLockParam.getId()).collect(Collectors.toSet());
			 
			 Set<Long> result = new HashSet<>(8);
			 result.addAll(billLockIdSet);
			 // The intersection of the held ids and the requested ids is the conflict set. For
			 // example, held {1,2} and requested {2,3} give {2}: nothing is added, and the message
			 // names bill 2.
			 result.retainAll(billIds);
			 if(result.isEmpty()) {
				 //无冲突，加锁并写入缓存
				 billLockParamList.addAll(ConcurrencyCtrlUtil.buildLockParamListByIds(billIds));
				 lockMap.put(billEntity, billLockParamList);
			     cache.put(biz, SerializationUtils.toJsonString(lockMap),LOCK_EXPIRE_TIME);
			     return ;
			 }
			 // When waiting, the distributed lock is released before sleeping so that holders can
			 // release their ids, and the finally does not release it a second time. Each retry is
			 // one more recursion level, which takes and releases the lock itself.
			 if(!param.isNeedWait() || try_again >= MUTEX_TRY_AGAIN) {
    			//不等待或已达重试上限时抛出冲突异常
    			String msg = ConcurrencyCtrlUtil.getConCuCtrlMsg(billEntity,biz,result);
    			// With needWait set, a conflict that persists is thrown on the attempt where
    			// try_again reaches 60, which is after 59 pauses of about one second.
    			throw new KDBizException(new ErrorCode(biz+"_datamutex",msg));
    		}
    		lock.unlock();
			locked = false;
			sleep();
			try_again++;
			// Each retry rereads the cache, so ids released by other holders in the meantime are
			// seen.
			doAddCtrl(param,try_again);
		 } finally {
			if (locked) {
				lock.unlock();
			}
		 }
    }

    private void sleep() {
    	// An interruption ends the pause and is kept on the thread, so the remaining retries run
    	// without pausing.
    	try {
			Thread.sleep(THREAD_WAIT_TIME);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
    }

}
