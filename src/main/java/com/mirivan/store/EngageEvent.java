/*
 * Models an engagement period as two event kinds, Start and End, each holding a single long time.
 * Each kind has value equality on its time, so two Start events with the same time are equal,
 * while a Start never equals an End.
 */
package com.mirivan.store;

public abstract class EngageEvent {

    public static final class End extends EngageEvent {

        public final long time;

        public End(long time) {
            // Goes through the int constructor, which only delegates to the no-argument one.
            super(0);
            this.time = time;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The instanceof check rejects a Start, so End(5) and Start(5) are unequal.
            if (!(obj instanceof End)) {
                return false;
            }
            return this.time == ((End) obj).time;
        }

        @Override
        public final int hashCode() {
            // Hashes only the time, so Start(5) and End(5) share a hash code yet stay unequal.
            return Long.hashCode(this.time);
        }

        @Override
        public final String toString() {
            return "End(time=" + this.time + ')';
        }
    }

    public static final class Start extends EngageEvent {

        public final long time;

        public Start(long time) {
            super(0);
            this.time = time;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Start)) {
                return false;
            }
            return this.time == ((Start) obj).time;
        }

        @Override
        public final int hashCode() {
            return Long.hashCode(this.time);
        }

        @Override
        public final String toString() {
            return "Start(time=" + this.time + ')';
        }
    }

    /**
     * The no-argument constructor does no work; the int overload delegates here.
     */
    public EngageEvent() {
    }

    // Used by the subclasses; the argument is ignored.
    public EngageEvent(int marker) {
        this();
    }
}
