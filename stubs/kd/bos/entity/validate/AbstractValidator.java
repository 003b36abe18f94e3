// Stand-in for the platform's operation validator base. The platform runs a validator before an
// operation (audit, unaudit, submit, ...): it creates it, hands in the bills with the entity key and
// the operation key by initialize(...), asks preparePropertys() which extra fields the bills must
// carry, calls validate(), and refuses the operation for each bill that got an error message.
// getErrorMessages() gives the messages per bill (in the order the bills first failed).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    private String operateKey;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    /** The platform's part: the bills of the operation, their entity key and the operation key. */
    public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        errors.clear();
    }

    /** The fields the bills must carry besides those the operation loads; a mutable set. */
    public Set<String> preparePropertys() {
        return new HashSet<>(4);
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>(2)).add(message);
    }

    /** The bills that got at least one error message. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return new ArrayList<>(errors.keySet());
    }

    /** Bill → its error messages; a bill that passed is absent. */
    public Map<ExtendedDataEntity, List<String>> getErrorMessages() {
        return errors;
    }
}
