/*
 * Locks bills through the platform's DataMutex service. addCtrl requests one strict mutex per bill
 * id in a single batch, all under a group id built from the operation type, entity and biz. It
 * treats the batch as all-or-nothing: when any id fails, the ids it did get are released again.
 * When waiting is allowed it retries about once a second for up to 60 attempts; otherwise it
 * throws a conflict naming the failed bills. releaseCtrl passes the same entity, ids and biz to
 * MutexLockHelper.batchRelease. The only state this object keeps is the parameter.
 */
package kd.fi.arapcommon.service.concurrency;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.fi.arapcommon.helper.MutexLockHelper;

/**
 * 轻互斥锁调用的策略类
 */
public class LightLockCtrlStrategy implements IBillConcurrencyCtrlStrategy {
    private static final Log logger = LogFactory.getLog(LightLockCtrlStrategy.class);

	private BillConcuControlParam param;

    public LightLockCtrlStrategy(BillConcuControlParam param) {
    	this.param = param;
    }
    @Override
    public BillConcuControlParam getCtrlParam() {
    	return this.param;
    }

    @Override
    public void addCtrl() {
    	if(param == null) {
    		 logger.info("LightLockCtrlStrategy addCtrl param is null;return;");
    		 return;
    	 }
    	//请求锁次数
    	int try_again = 1;
    	logger.info("LightLockCtrlStrategy addCtrl begin:" + param);
    	doAddCtrl(param, try_again);
    }

    @Override
    public void releaseCtrl() {
    	 // A null parameter releases nothing and raises no error.
    	 if(param == null) {
    		 logger.info("LightLockCtrlStrategy releaseCtrl param is null;return;");
    		 return ;
    	 }
    	 Set<Long> billIds = param.getBillIds();
    	 String billEntity = param.getBillEntity();
	     String biz = param.getBiz();
		 if(ObjectUtils.isEmpty(billEntity) || ObjectUtils.isEmpty(biz) || ObjectUtils.isEmpty(billIds)) {
			 logger.info("LightLockCtrlStrategy releaseCtrl param property is null;return;" + param);
			 return ;
		 }
		 // Releases every id in the parameter, the same set that a successful addCtrl acquired.
		 MutexLockHelper.batchRelease(billEntity, billIds, biz);
    }
    
    private void doAddCtrl(BillConcuControlParam param,int try_again) {
    	Set<Long> billIds = param.getBillIds();
    	 String billEntity = param.getBillEntity();
	     String biz = param.getBiz();
		 // With an empty entity, biz or id set, nothing is locked and no error is raised.
		 if(ObjectUtils.isEmpty(billEntity) || ObjectUtils.isEmpty(biz) || ObjectUtils.isEmpty(billIds)) {
			 logger.info("LightLockCtrlStrategy param property is null;return;" + param);
			 return ;
		 }
		 String netGroupId = RuntimeMetaType.NetCtrlOperate +"."+billEntity+"."+biz;
		//groupId最长保留末尾36位
		if(netGroupId.length() > 36) {
			netGroupId = netGroupId.substring(netGroupId.length() - 36);
		}
		 
		 List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());
		for (long billId : billIds) {
			Map<String, Object> requireParam = createDataMutexParam(billId,billEntity,netGroupId,biz);
			mutexRequireList.add(requireParam);
		}
		Set<Long> successIds = new HashSet<>(8);
  		Set<Long> failIds = new HashSet<>(8);
  		try (DataMutex dataMutex = DataMutex.create()) {
  		    // Result keys are the dataObjId values sent in createDataMutexParam, which are bill
  		    // ids as strings; this is why they are parsed back with Long.parseLong.
  		    Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
  		    logger.info(buildRequireMutexLog(param, mutexResult));
  		    for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
  		        String billId = mutexItem.getKey();
  		        Boolean required = mutexItem.getValue();
  		        if (required) {
  		        	successIds.add(Long.parseLong(billId));
  		        } else {
  		            failIds.add(Long.parseLong(billId));
  		        }
  		    }
  		        
  		        
  		} catch (IOException exception) {
  		    // An IOException from the batch request or from closing the DataMutex is rethrown as a
  		    // KDException with code MUTEX_REQUIRE_ERROR.
  		    ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "MutexLockHelper_4", "fi-arapcommon"), exception.getMessage()));
  		    throw new KDException(exception, ec);
  		}
  		// Fewer successes than requested ids means at least one conflict. For example, requesting
  		// {1,2,3} while 3 is held elsewhere gives successes {1,2}; those are released first, so
  		// the caller never keeps a partial set.
  		if (successIds.size() < billIds.size()){
			logger.info("try_again " + try_again + "-successIds:"+successIds+"-failIds:"+failIds);
			//部分申请成功，释放已申请成功的锁
			MutexLockHelper.batchRelease(billEntity, successIds, biz);
    		// With needWait set, a conflict that persists is thrown when try_again reaches 60,
    		// after 59 pauses. The message names only the failed ids.
    		if(!param.isNeedWait() || try_again >= MUTEX_TRY_AGAIN) {
    			//不等待或已达重试上限时抛出冲突异常
    			String msg = ConcurrencyCtrlUtil.getConCuCtrlMsg(billEntity,biz,failIds);
    			throw new KDBizException(new ErrorCode(biz+"_datamutex",msg));
    		}
			successIds.clear();
    		failIds.clear();
    		sleep();
			try_again++;
			// Each retry is one more recursion level, at most 60 deep, and each level builds a new
			// request list and new result sets.
			doAddCtrl(param,try_again);
		}
  		
    }

    private void sleep() {
    	try {
			Thread.sleep(THREAD_WAIT_TIME);
		} catch (InterruptedException e) {
		}
    }
    
    /**
     * Each bill gets its own strict request. dataObjId carries the bill id as a string and becomes
     * the key in batchrequire's result.
     */
    private Map<String, Object> createDataMutexParam(long billId, String entity,String netGroupId,String biz){
    	Map<String, Object> requireParam = new HashMap<>(8);
		requireParam.put("dataObjId", String.valueOf(billId));
		requireParam.put("groupId", netGroupId);
	    requireParam.put("entityKey", entity);
		requireParam.put("operationKey", biz);
		requireParam.put("isStrict", Boolean.TRUE);
    	return requireParam;
    }

    /**
     * The log line records the entity, biz, id count, full id list, and either the JSON result or
     * "return null".
     */
    private String buildRequireMutexLog(BillConcuControlParam param, Map<String, Boolean> mutexResult) {
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("dataMutex.batchrequire(");
        logMsg.append(param.getBillEntity()).append(',');
        logMsg.append(param.getBiz()).append(',');
        logMsg.append(param.getBillIds().size()).append(',');
        logMsg.append(param.getBillIds());
        logMsg.append("), ");
        if (mutexResult == null) {
            logMsg.append("return null");
        } else {
            logMsg.append("return ");
            logMsg.append(SerializationUtils.toJsonString(mutexResult));
        }
        return logMsg.toString();
    }

}
