package kd.fi.arapcommon.model;

/**
 * 财务应收/应付单与收入确认单元模型的公共父类，字段主键由子类赋值
 */
public abstract class FinRevModel extends BillModel {
}
