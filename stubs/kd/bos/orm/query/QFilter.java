// Stand-in for the platform's query filter: "property op value" joined by and/or, evaluated by the
// in-memory store. Operators: = != <> > >= < <= in, not in, like, is null, is not null. A property may
// be dotted ("org.id", "entry.e_material.id"); a reference compared with a plain value compares its id.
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
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The properties this filter and its nested ones read. */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        for (Object[] nest : nests) {
            props.addAll(((QFilter) nest[1]).getProperties());
        }
        return props;
    }

    /**
     * Evaluates the filter; resolver gives the values of a property (several when it reads through
     * entry rows: the condition holds when one of them satisfies it). And binds tighter than or.
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver);
        boolean pending = result;
        List<Boolean> orParts = new ArrayList<>();
        for (Object[] nest : nests) {
            boolean r = ((QFilter) nest[1]).test(resolver);
            if ("and".equals(nest[0])) {
                pending = pending && r;
            } else {
                orParts.add(pending);
                pending = r;
            }
        }
        orParts.add(pending);
        return orParts.contains(Boolean.TRUE);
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

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
