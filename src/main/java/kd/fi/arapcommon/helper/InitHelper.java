/*
 * Loads one organization's initialization record for the given init entity once, in the
 * constructor, and serves its id, start date, finish flag and standard currency. When no record
 * was found, each getter returns null or false.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的应付(ap_init)或应收(ar_init)初始化设置；组织没有初始化设置时各取值为空
 */
public class InitHelper {

    private DynamicObject init = null;

    public InitHelper(long orgId, String initEntity) {
        DynamicObject[] inits = BusinessDataServiceHelper.load(initEntity,
                "id,org,startdate,isfinishinit,standardcurrency,policytype", new QFilter[] {new QFilter("org", "=", orgId)});
        // 应收有多个账簿的初始化设置时取主账簿
        for (DynamicObject obj : inits) {
            // The first loaded record is taken, then replaced by each record whose policy type is
            // master, so with several masters the last one wins.
            if (init == null || "master".equals(obj.getString("policytype.type"))) {
                init = obj;
            }
        }
    }

    public Object getInitId() {
        return init == null ? null : init.getPkValue();
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }

    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }
}
