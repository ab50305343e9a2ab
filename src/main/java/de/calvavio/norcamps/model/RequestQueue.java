/*
 * Tracks pending requests by mapping each camp id to a request id, and counts failures per camp id
 * so that a request that keeps failing is dropped. Both maps are created lazily on first write, so
 * getRequests returns null until putRequest has run. putRequest, removeRequest and cancelRequest
 * each also clear that camp's failure count.
 */
package de.calvavio.norcamps.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RequestQueue implements Serializable {

    private Map<String, String> requests;
    private Map<String, Integer> requestsFailed;

    /**
     * Replaces any earlier request id for the same camp, since HashMap.put overwrites an existing
     * key.
     */
    public void putRequest(String campId, String requestId) {
        if (this.requests == null)
            this.requests = new HashMap<>();

        this.requests.put(campId, requestId);

        if (this.requestsFailed != null) {
            this.requestsFailed.remove(campId);
        }
    }

    public Map<String, String> getRequests() {
        return requests;
    }

    /**
     * Returns false, changing nothing, when the camp has no pending request; cancelRequest does
     * the same removal without reporting whether anything was there.
     */
    public boolean removeRequest(String campId) {
        if (this.requests == null || !this.requests.containsKey(campId))
            return false;

        this.requests.remove(campId);
        if (this.requestsFailed != null) {
            this.requestsFailed.remove(campId);
        }
        return true;
    }

    /**
     * Counts even for a camp with no pending request. Calls 1 to 20 raise the count from 1 to 20,
     * and the 21st call finds 20, which is not below 20, so it removes both the request and its
     * counter and a later failure starts again at 1.
     */
    public void recordFailure(String campId) {
        if (this.requestsFailed == null)
            this.requestsFailed = new HashMap<>();

        Integer failCount = this.requestsFailed.get(campId);
        if (failCount != null) {
            if (failCount < 20) {
                this.requestsFailed.put(campId, ++failCount);
            } else {
                // Too many failures: drop the request entirely
                if (this.requests != null)
                    this.requests.remove(campId);

                if (this.requestsFailed != null)
                    this.requestsFailed.remove(campId);
            }
        } else {
            this.requestsFailed.put(campId, 1);
        }
    }

    public void cancelRequest(String campId) {
        if (this.requests != null)
            this.requests.remove(campId);

        if (this.requestsFailed != null)
            this.requestsFailed.remove(campId);
    }

    public boolean hasRequests() {
        return (this.requests != null && this.requests.size() > 0);
    }

    @Override
    public String toString() {
        return "RequestQueuePO{" +
                "requests=" + requests +
                ", requestsFailed=" + requestsFailed +
                '}';
    }
}
