/*
 * Builds a filter that limits verify-record queries to the organizations that own the given bills.
 */
package kd.fi.arapcommon.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分库(XDB)查询条件：核销记录按组织分片，查询时带上单据所属组织以定位分片
 */
public class ArApXDBHelper {

    /**
     * 按核销记录分录上的单据(entityName的billIds)查询应收(isAr)或应付核销记录时的分片条件；两者都按组织分片
     *
     * @return 核销记录组织 in 这些单据的组织
     */
    public static QFilter getVerifyRecordXDBFilter(String entityName, Object[] billIds, boolean isAr) {
        // Reads each bill's org and collects the distinct ids. If no bill is found, the set stays
        // empty and the filter becomes org in an empty set.
        Set<Long> orgIds = new HashSet<>(4);
        for (DynamicObject bill : QueryServiceHelper.query(entityName, "org",
                new QFilter[] {new QFilter("id", "in", billIds)})) {
            orgIds.add(bill.getLong("org"));
        }
        return new QFilter("org", "in", orgIds);
    }
}
