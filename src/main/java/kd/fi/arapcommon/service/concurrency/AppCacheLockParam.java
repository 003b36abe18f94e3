/*
 * Holds one bill lock entry kept in the application cache: bill id, trace id and lock time, with
 * an accessor pair for the id.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.Date;

/**
 * 应用缓存中的一条单据锁：单据id、加锁请求的traceId和加锁时间(历史格式转换来的锁只有id)
 */
public class AppCacheLockParam {

    private Long id;
    private String traceId;
    private Date lockTime;

    public AppCacheLockParam() {
    }

    public AppCacheLockParam(Long id, String traceId, Date lockTime) {
        this.id = id;
        this.traceId = traceId;
        this.lockTime = lockTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
