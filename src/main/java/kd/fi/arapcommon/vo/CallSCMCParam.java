/*
 * Carries the settlement scheme, a main-organisation flag and a counterparty-to-internal-unit map
 * for write-back to purchase or sales orders and contracts.
 */
package kd.fi.arapcommon.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * 结算反写采购/销售订单与合同的参数
 */
public class CallSCMCParam {

    private SettleSchemeVO scheme;
    // 是否主业务组织
    private boolean main;
    // 往来户id -> 是否内部业务单元
    private Map<Long, Boolean> assactInterMap = new HashMap<>(8);

    public SettleSchemeVO getScheme() {
        return scheme;
    }

    public void setScheme(SettleSchemeVO scheme) {
        this.scheme = scheme;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public Map<Long, Boolean> getAssactInterMap() {
        return assactInterMap;
    }

    /**
     * Replaces the map; the default is an empty map, so the getter returns null only if null was
     * set here.
     */
    public void setAssactInterMap(Map<Long, Boolean> assactInterMap) {
        this.assactInterMap = assactInterMap;
    }
}
