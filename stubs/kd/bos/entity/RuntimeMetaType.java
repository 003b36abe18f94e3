// Stand-in for the platform's runtime metadata kinds; NetCtrlOperate names the network-control
// (mutex) operations and prefixes their mutex group ids.
package kd.bos.entity;

public enum RuntimeMetaType {
    NetCtrlOperate
}
