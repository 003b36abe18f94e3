/*
 * Releases data mutex locks for a set of bills in one batch call. Each bill gets a release entry
 * that carries the same group id, entity key and operation key. Any IOException from the mutex
 * service is rethrown as a KDException.
 */
package kd.fi.arapcommon.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;

/**
 * 数据互斥锁工具
 */
public class MutexLockHelper {

    /**
     * 释放单据的数据互斥锁，与LightLockCtrlStrategy申请时的分组(NetCtrlOperate.实体.业务，保留末尾36位)一致
     */
    public static void batchRelease(String entityKey, Set<Long> billIds, String operationKey) {
        // A null or empty set returns before a mutex is created.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        String groupId = RuntimeMetaType.NetCtrlOperate + "." + entityKey + "." + operationKey;
        // Long ids keep their last 36 characters, e.g. a 50-character id is cut with
        // substring(14).
        if (groupId.length() > 36) {
            groupId = groupId.substring(groupId.length() - 36);
        }
        List<Map<String, Object>> releases = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            Map<String, Object> release = new HashMap<>(8);
            release.put("dataObjId", String.valueOf(billId));
            release.put("groupId", groupId);
            release.put("entityKey", entityKey);
            release.put("operationKey", operationKey);
            releases.add(release);
        }
        // Try-with-resources closes the mutex even when the batch release fails.
        try (DataMutex dataMutex = DataMutex.create()) {
            dataMutex.batchrelease(releases);
        } catch (IOException e) {
            // The error code MUTEX_RELEASE_ERROR wraps the original IOException message into
            // localized text.
            ErrorCode ec = new ErrorCode("MUTEX_RELEASE_ERROR", String.format(ResManager.loadKDString("释放互斥锁出错;err:%s", "MutexLockHelper_5", "fi-arapcommon"), e.getMessage()));
            throw new KDException(e, ec);
        }
    }
}
