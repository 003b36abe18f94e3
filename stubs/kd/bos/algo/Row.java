// Stand-in for the platform's DataSet row: the selected values by name (or alias), case-insensitive;
// an unset number reads as 0.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.stub.Values;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        return Values.num(get(field)).longValue();
    }

    public Integer getInteger(String field) {
        return Values.num(get(field)).intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.num(get(field));
    }

    public Boolean getBoolean(String field) {
        return Values.num(get(field)).signum() != 0;
    }

    public Date getDate(String field) {
        Object v = get(field);
        return v instanceof Date ? (Date) v : null;
    }
}
