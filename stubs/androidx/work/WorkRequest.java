// Stand-in for androidx.work's WorkRequest: a worker class with its constraints, delay, backoff and tags.
package androidx.work;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class WorkRequest {
    /** The default backoff delay, 30 s. */
    public static final long DEFAULT_BACKOFF_DELAY_MILLIS = 30000L;
    /** The longest backoff delay, 5 h. */
    public static final long MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000L;

    final UUID id;
    final Class<? extends ListenableWorker> workerClass;
    final Constraints constraints;
    final long initialDelayMillis;
    final BackoffPolicy backoffPolicy;
    final long backoffDelayMillis;
    final Set<String> tags;

    WorkRequest(Builder<?, ?> builder) {
        id = UUID.randomUUID();
        workerClass = builder.workerClass;
        constraints = builder.constraints;
        initialDelayMillis = builder.initialDelayMillis;
        backoffPolicy = builder.backoffPolicy;
        backoffDelayMillis = builder.backoffDelayMillis;
        tags = Collections.unmodifiableSet(new HashSet<>(builder.tags));
    }

    public UUID getId() { return id; }

    public Set<String> getTags() { return tags; }

    /** The delay before run attempt {@code attempt} (1 for the first retry). */
    long backoffMillis(int attempt) {
        long delay = backoffPolicy == BackoffPolicy.LINEAR
                ? backoffDelayMillis * attempt
                : backoffDelayMillis << Math.min(attempt - 1, 20);
        return Math.min(delay, MAX_BACKOFF_MILLIS);
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> workerClass;
        final Set<String> tags = new HashSet<>();
        Constraints constraints = Constraints.NONE;
        long initialDelayMillis;
        BackoffPolicy backoffPolicy = BackoffPolicy.EXPONENTIAL;
        long backoffDelayMillis = DEFAULT_BACKOFF_DELAY_MILLIS;

        Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
            tags.add(workerClass.getName());
        }

        abstract B getThis();

        abstract W buildInternal();

        public final B setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return getThis();
        }

        public final B setInitialDelay(long duration, TimeUnit timeUnit) {
            initialDelayMillis = timeUnit.toMillis(duration);
            return getThis();
        }

        public final B setBackoffCriteria(BackoffPolicy policy, long backoffDelay, TimeUnit timeUnit) {
            backoffPolicy = policy;
            backoffDelayMillis = timeUnit.toMillis(backoffDelay);
            return getThis();
        }

        public final B addTag(String tag) {
            tags.add(tag);
            return getThis();
        }

        public final W build() {
            return buildInternal();
        }
    }
}
