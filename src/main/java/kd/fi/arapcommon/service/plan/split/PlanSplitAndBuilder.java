/*
 * Rebuilds a bill's plan entries from a split scheme. PlanSplitService groups the details, and
 * each group becomes one plan row carrying the scheme's dimension fields, its amounts, the due
 * date and header settings.
 */
package kd.fi.arapcommon.service.plan.split;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 按拆分方案拆分单据明细并重建计划行
 */
public class PlanSplitAndBuilder {

    public static void splitAndBuild(DynamicObject bill, DynamicObject splitScheme) {
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
        // Existing plan rows are dropped first, so calling twice does not duplicate rows.
        planEntries.clear();
        // Fetched here to copy dimensions. PlanSplitService reads the same mapping to group rows.
        Map<String, String> dimensionMappings = PlanSplitSchemeServiceHelper.getDimensionMapByScheme(splitScheme);
        List<PlanRowData> planRowDatas = new PlanSplitService(bill, splitScheme).execute();
        for (int i = 0; i < planRowDatas.size(); i++) {
            DetailGroupData group = planRowDatas.get(i).getGroupData();
            DynamicObject planEntry = planEntries.addNew();
            // Sequence numbers start at 1 and follow the group order, which is the order groups
            // first appear in the details.
            planEntry.set("seq", i + 1);
            // 维度：明细字段值写入对应的计划字段
            dimensionMappings.forEach((detailKey, planKey) -> planEntry.set(planKey, group.getDimensionMap().get(detailKey)));
            planEntry.set("planpricetax", group.getPriceTaxTotal());
            planEntry.set("planpricetaxloc", group.getPriceTaxTotalLocal());
            // A new plan row starts fully unsettled and unlocked, with both amounts equal to the
            // group totals.
            planEntry.set("unplansettleamt", group.getPriceTaxTotal());
            planEntry.set("unplansettlelocamt", group.getPriceTaxTotalLocal());
            planEntry.set("unplanlockamt", group.getPriceTaxTotal());
            planEntry.set("planduedate", planRowDatas.get(i).getDueDate());
            // Every plan row copies the header settlement type.
            planEntry.set("plansettletype", bill.get("settlementtype"));
            planEntry.set("e_freezestate", "unfreeze");
        }
    }
}
