// Stand-in for androidx.work's WorkerParameters: what a worker is told about its run.
package androidx.work;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public final class WorkerParameters {
    private final UUID id;
    private final Set<String> tags;
    private final int runAttemptCount;

    WorkerParameters(UUID id, Set<String> tags, int runAttemptCount) {
        this.id = id;
        this.tags = Collections.unmodifiableSet(tags);
        this.runAttemptCount = runAttemptCount;
    }

    public UUID getId() { return id; }

    public Set<String> getTags() { return tags; }

    public int getRunAttemptCount() { return runAttemptCount; }
}
