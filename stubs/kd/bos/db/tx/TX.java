// Stand-in for the platform's transactions, per thread in one JVM: requiresNew begins one, inTX
// tells whether one is open, and a commit listener joins the innermost open one.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.get().push(handle);
        return handle;
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static boolean inTX() {
        return !OPEN.get().isEmpty();
    }

    /** Only inside a transaction, as its callers check first. */
    public static void addCommitListener(CommitListener listener) {
        OPEN.get().peek().addListener(listener);
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
