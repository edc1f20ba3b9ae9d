/*
 * Holds a process-wide set of pending message ids that are marked as being sent, shared across
 * threads through a synchronized set. An id is reported as sending from add until remove.
 */
package jp.co.obbetec.konnect;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The pending message ids that are being sent right now.
 */
class SendingMsgs {

    private static final Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());

    private SendingMsgs() {}

    static void add(long pendingId) {
        ids.add(pendingId);
    }

    static void remove(long pendingId) {
        ids.remove(pendingId);
    }

    /**
     * Takes a boxed Long; contains on a HashSet with null returns false.
     */
    static boolean isSending(Long pendingId) {
        return ids.contains(pendingId);
    }

}
