// Stand-in for the platform's distributed lock, in one JVM: one re-entrant lock per key, shared by
// every DLock made for that key; unlock by a thread that does not hold it fails, as with any
// re-entrant lock.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock createReentrant(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    /** The platform's fast mode skips its lock bookkeeping; the stand-in has none to skip. */
    public DLock fastMode() {
        return this;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
