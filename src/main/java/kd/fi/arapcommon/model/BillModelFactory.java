/*
 * Maps bill entity keys to constructors of field-key models. Each request builds a fresh model,
 * and unknown entities fail with a business exception.
 */
package kd.fi.arapcommon.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 单据元模型工厂：按实体标识返回该单据的字段主键模型
 */
public class BillModelFactory {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, Supplier<BillModel>> MODELS = new HashMap<>(8);

    static {
        MODELS.put("ap_finapbill", FinApBillModel::new);
        MODELS.put("ar_finarbill", FinArBillModel::new);
        MODELS.put("ar_revcfmbill", RevCfmBillModel::new);
        MODELS.put("ap_busbill", BusApBillModel::new);
    }

    public static BillModel getModel(String entityName) {
        Supplier<BillModel> model = MODELS.get(entityName);
        // The exception message carries the entity name that found no model.
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("单据%s没有对应的元模型。", "BillModelFactory_0",
                    "fi-arapcommon", entityName));
        }
        // The supplier is invoked on each call, so callers never share one model instance.
        return model.get();
    }
}
