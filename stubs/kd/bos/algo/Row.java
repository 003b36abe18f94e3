// Stand-in for the platform's DataSet row: the selected values by name (or alias), case-insensitive;
// an unset number reads as 0.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.stub.Values;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        return Values.num(get(field)).longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.num(get(field));
    }
}
