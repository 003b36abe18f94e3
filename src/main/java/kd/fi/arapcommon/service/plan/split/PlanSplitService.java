/*
 * Groups a bill's detail rows by the split scheme's dimension fields and sums each group's
 * original and local amounts. Each group becomes a plan row dated with the bill's due date, and
 * groups keep the order in which they first appear.
 */
package kd.fi.arapcommon.service.plan.split;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 计划拆分：按拆分方案的维度字段把单据明细分组，每组生成一行计划(分组价税合计，到期日取单据到期日)
 */
public class PlanSplitService {

    private final DynamicObject bill;
    private final DynamicObject splitScheme;

    public PlanSplitService(DynamicObject bill, DynamicObject splitScheme) {
        this.bill = bill;
        this.splitScheme = splitScheme;
    }

    public List<PlanRowData> execute() {
        // Entities named with "ar_" use the receivable entry and amount fields; any other entity
        // uses the payable ones.
        boolean isAr = bill.getDataEntityType().getName().startsWith("ar_");
        String entryKey = isAr ? "entry" : "detailentry";
        String amtKey = isAr ? "e_recamount" : "e_pricetaxtotal";
        String localKey = isAr ? "e_reclocalamt" : "e_pricetaxtotalbase";
        Map<String, String> dimensions = PlanSplitSchemeServiceHelper.getDimensionMapByScheme(splitScheme);
        // Insertion order keeps plan rows in first-seen detail order.
        Map<List<Object>, DetailGroupData> groups = new LinkedHashMap<>(4);
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // The key lists the dimension values in scheme order, and list equality compares them
            // element by element.
            List<Object> key = new ArrayList<>(dimensions.size());
            Map<String, Object> dimensionMap = new LinkedHashMap<>(dimensions.size());
            for (String detailKey : dimensions.keySet()) {
                Object value = row.get(detailKey);
                dimensionMap.put(detailKey, value);
                // References are reduced to their primary key, so two rows pointing to the same
                // base data fall into one group.
                key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            // Only the first row of a group supplies its dimension map. A scheme with no
            // dimensions yields an empty key, so every row joins one group, e.g. rows of 100 and
            // 50 give a single total of 150.
            groups.computeIfAbsent(key, k -> new DetailGroupData(dimensionMap))
                    .add(row.getBigDecimal(amtKey), row.getBigDecimal(localKey));
        }
        List<PlanRowData> rows = new ArrayList<>(groups.size());
        for (DetailGroupData group : groups.values()) {
            // All rows share the bill's due date. A bill with no details returns an empty list.
            rows.add(new PlanRowData(group, bill.getDate("duedate")));
        }
        return rows;
    }
}
