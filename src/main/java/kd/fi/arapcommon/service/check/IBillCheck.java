package kd.fi.arapcommon.service.check;

/**
 * 单据检查；实现类须有 public (String entityKey, IDataModel model) 构造方法，由 BillCheckFactory 按类名创建
 */
public interface IBillCheck {
}
