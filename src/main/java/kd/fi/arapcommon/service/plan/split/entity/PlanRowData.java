/*
 * An immutable pairing of a detail group with the due date for its plan row.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.util.Date;

/**
 * 拆分出的一行计划：来源的明细分组与到期日
 */
public class PlanRowData {

    private final DetailGroupData groupData;
    private final Date dueDate;

    public PlanRowData(DetailGroupData groupData, Date dueDate) {
        this.groupData = groupData;
        this.dueDate = dueDate;
    }

    public DetailGroupData getGroupData() {
        return groupData;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
