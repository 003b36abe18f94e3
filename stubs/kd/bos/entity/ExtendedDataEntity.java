// Stand-in for the platform's extended data entity: a bill handed to a validator or a conversion
// plug-in.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }
}
