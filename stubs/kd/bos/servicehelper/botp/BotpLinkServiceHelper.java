// Stand-in for the platform's BOTP link tracking (made for this stand-in, not a platform API): the
// links between source and target bills and rows that a conversion records. Only links whose
// source and target bills are in the in-memory store count, so the links of a target that was
// never saved, or was deleted, are not found.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.stub.MemoryStore;

public class BotpLinkServiceHelper {

    /** One link: a source row (or bill, row id 0) to a target row (or bill). */
    public static final class Link {
        public final String srcEntity;
        public final long srcBillId;
        public final long srcRowId;
        public final String tgtEntity;
        public final long tgtBillId;
        public final long tgtRowId;

        public Link(String srcEntity, long srcBillId, long srcRowId, String tgtEntity, long tgtBillId, long tgtRowId) {
            this.srcEntity = srcEntity.toLowerCase();
            this.srcBillId = srcBillId;
            this.srcRowId = srcRowId;
            this.tgtEntity = tgtEntity.toLowerCase();
            this.tgtBillId = tgtBillId;
            this.tgtRowId = tgtRowId;
        }
    }

    private static final List<Link> LINKS = new ArrayList<>();

    public static synchronized void addLink(String srcEntity, long srcBillId, long srcRowId, String tgtEntity,
            long tgtBillId, long tgtRowId) {
        LINKS.add(new Link(srcEntity, srcBillId, srcRowId, tgtEntity, tgtBillId, tgtRowId));
    }

    /** The live links that the condition accepts. */
    public static synchronized List<Link> findLinks(Predicate<Link> condition) {
        List<Link> found = new ArrayList<>();
        MemoryStore store = MemoryStore.get();
        for (Link link : LINKS) {
            if (condition.test(link) && store.peek(link.srcEntity, link.srcBillId) != null
                    && store.peek(link.tgtEntity, link.tgtBillId) != null) {
                found.add(link);
            }
        }
        return found;
    }

    public static synchronized void clear() {
        LINKS.clear();
    }
}
