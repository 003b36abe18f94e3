// Stand-in for the platform's query filter: "property op value" joined by and, evaluated by the
// in-memory store. Operators (those the module uses): = in < <=. A property may be dotted ("org.id",
// "entry.e_material.id"); a reference compared with a plain value compares its id.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.stub.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            ands.add(other);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Evaluates the filter; resolver gives the values of a property (several when it reads through
     * entry rows: the condition holds when one of them satisfies it).
     */
    public boolean test(Function<String, List<Object>> resolver) {
        if (!testSelf(resolver)) {
            return false;
        }
        for (QFilter other : ands) {
            if (!other.test(resolver)) {
                return false;
            }
        }
        return true;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        List<Object> actuals = resolver.apply(property);
        if (actuals.isEmpty()) {
            actuals = new ArrayList<>();
            actuals.add(null);
        }
        for (Object actual : actuals) {
            if (Values.matches(actual, cp, value)) {
                return true;
            }
        }
        return false;
    }
}
