/*
 * Lists the businesses that take bill mutex locks. Each pairs a localized display name with a
 * fixed key.
 */
package kd.fi.arapcommon.service.concurrency;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

/**
 * 互斥锁控制的业务：业务名称(冲突提示中展示)和业务标识(addCtrl的biz)
 */
public enum ConcuCtrlBizEnum {

    SETTLE(new MultiLangEnumBridge("结算", "ConcuCtrlBizEnum_0", "fi-arapcommon"), "settle"),
    VERIFY(new MultiLangEnumBridge("核销", "ConcuCtrlBizEnum_1", "fi-arapcommon"), "verify"),
    WOFF(new MultiLangEnumBridge("冲回", "ConcuCtrlBizEnum_2", "fi-arapcommon"), "woff"),
    WRITEOFF(new MultiLangEnumBridge("冲销", "ConcuCtrlBizEnum_3", "fi-arapcommon"), "writeoff");

    private final MultiLangEnumBridge bridge;
    private final String value;

    ConcuCtrlBizEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        // The name is loaded in the current language on each call, not cached.
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }
}
