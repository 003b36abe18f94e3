// Stand-in for the platform's base-data service: the unit conversion of a material between two units,
// from bd_measureunitconv records (material, srcunit, desunit, numerator, denominator) in the
// in-memory store; a record for the material wins over one without a material.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long destUnitId) {
        DynamicObject found = null;
        for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv", "", new QFilter[] {
                new QFilter("srcunit", "=", srcUnitId), new QFilter("desunit", "=", destUnitId)})) {
            long material = conv.getLong("material");
            if (materialId != null && material == materialId) {
                return conv;
            }
            if (material == 0L) {
                found = conv;
            }
        }
        return found;
    }
}
