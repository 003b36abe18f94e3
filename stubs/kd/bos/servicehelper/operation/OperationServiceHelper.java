// Stand-in for the platform's operation service: runs the plain bill operations that the module
// calls on the in-memory store ("save" saves; "submit" sets billstatus B and "audit" C, each saving
// the bill). Any other operation key belongs to another module (pay, unsettle ...) and is answered
// with a failed result whose message says so.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    private static final List<String> PLAIN_OPS = Arrays.asList("save", "submit", "audit");

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, "",
                new QFilter[] {new QFilter("id", "in", Arrays.asList(pkIds))});
        return executeOperate(operationKey, entityNumber, bills, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        String op = operationKey.toLowerCase();
        if (!PLAIN_OPS.contains(op)) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("操作“%1$s”属于其他模块，平台替身不执行它（单据%2$s）。",
                    "OperationServiceHelper_0", "bos-entity", operationKey, entityNumber));
            return result;
        }
        if (!"save".equals(op)) {
            for (DynamicObject bill : dataEntities) {
                bill.set("billstatus", "audit".equals(op) ? "C" : "B");
            }
        }
        SaveServiceHelper.save(dataEntities);
        for (DynamicObject bill : dataEntities) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }
}
