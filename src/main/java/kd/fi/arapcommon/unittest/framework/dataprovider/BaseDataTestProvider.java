/*
 * Each getter looks a record up by number and, if none exists, creates and saves one with the
 * given field values, so repeated calls reuse the same data. getDetailInitOrg also creates the AP
 * init, its rate table entry and the settlement parameter for the organisation on first use.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.fi.arapcommon.consts.ManualSettleViewModel;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 流程测试的基础资料：按编码取，没有时新建
 */
public class BaseDataTestProvider {

    /**
     * 应付已初始化(本位币CNY，汇率表含USD->CNY汇率7)、结算参数为明细独享的组织
     */
    public static DynamicObject getDetailInitOrg() {
        DynamicObject org = get("bos_org", "AP_DETAIL_ORG");
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        // The ap_init lookup gates both saves, so the rate row is created only together with a new
        // init.
        if (BusinessDataServiceHelper.loadSingle("ap_init", "id", orgFilter.toArray()) == null) {
            DynamicObject table = get("bd_exratetable", "AP_EXRATE");
            save(obj("bd_exrate", "exratetable", table, "srccurrency", getCurrency("USD"), "destcurrency",
                    getCurrency("CNY"), "effectdate", DateUtils.parseDate("2020-01-01", "yyyy-MM-dd"),
                    "quotation", "0", "exrate", BigDecimal.valueOf(7)));
            save(obj("ap_init", "org", org, "standardcurrency", getCurrency("CNY"), "exratetable", table,
                    "startdate", DateUtils.parseDate("2020-01-01", "yyyy-MM-dd")));
        }
        // The parameter is set only when absent; an existing value is left unchanged.
        if (SystemParameterHelper.getAPAppParameter(org.getLong("id"), ManualSettleViewModel.SETTLEPARAM) == null) {
            AppParameterServiceHelper.setParameter("ap", org.getLong("id"), ManualSettleViewModel.SETTLEPARAM, 1);
        }
        return org;
    }

    public static DynamicObject getCurrency(String number) {
        return get("bd_currency", number, "amtprecision", 2);
    }

    public static DynamicObject getSupplier() {
        return get("bd_supplier", "AP_SUPPLIER");
    }

    public static DynamicObject getUnit() {
        return get("bd_measureunits", "PCS", "precision", 0);
    }

    public static DynamicObject getMaterial() {
        return get("bd_material", "AP_MATERIAL", "baseunit", getUnit());
    }

    public static DynamicObject getWarehouse() {
        return get("bd_warehouse", "AP_WAREHOUSE");
    }

    /**
     * Field values apply only when creating; an existing record is returned as loaded, with only
     * the id selected, and is not updated.
     */
    private static DynamicObject get(String entity, String number, Object... values) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(entity, "id",
                new QFilter("number", "=", number).toArray());
        if (data == null) {
            data = obj(entity, values);
            // Number and name both take the lookup code.
            data.set("number", number);
            data.set("name", number);
            save(data);
        }
        return data;
    }

    /**
     * values alternates field name and value; an odd count throws ArrayIndexOutOfBoundsException,
     * and a non-string name throws ClassCastException.
     */
    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            data.set((String) values[i], values[i + 1]);
        }
        return data;
    }

    private static DynamicObject save(DynamicObject data) {
        // Returns the same object it saved, so calls can be nested.
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }
}
