/*
 * An outcome type with two cases. Success holds a non-null value, and Failure holds an optional
 * exception. Both compare and hash by their single field, so two results are equal when they are
 * the same case and hold equal contents.
 */
package app.launcher.core;

import kotlin.jvm.internal.Intrinsics;

public abstract class Result<T> {

    public Result() {}

    public static final class Failure extends Result {

        /**
         * May be null. The no-argument constructor and the masked constructor both produce a
         * Failure with no cause.
         */
        public final Exception cause;

        public Failure(Exception cause) {
            super();
            this.cause = cause;
        }

        // Default-argument constructor: bit 0 of the mask means "cause not given".
        public Failure(Exception cause, int mask) {
            this((mask & 1) != 0 ? null : cause);
        }

        public Failure() {
            // Mask 1 sets bit 0, so the cause argument is ignored and the result is null.
            this(null, 1);
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Failure) {
                    Failure failure = (Failure) other;
                    if (Intrinsics.areEqual(this.cause, failure.cause)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A null cause hashes to 0, which matches equals treating two null causes as equal.
            Exception exc = this.cause;
            if (exc != null) {
                return exc.hashCode();
            }
            return 0;
        }

        @Override
        public String toString() {
            // The text begins with "Error", not "Failure".
            return "Error(cause=" + this.cause + ")";
        }
    }

    public static final class Success<T> extends Result<T> {

        public final T value;

        public Success(T value) {
            super();
            // A null value throws here, so Success never holds null. That makes the null branch in
            // hashCode unreachable through this constructor.
            Intrinsics.checkParameterIsNotNull(value, "value");
            this.value = value;
        }

        public final T getValue() {
            return this.value;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Success) {
                    Success success = (Success) other;
                    if (Intrinsics.areEqual(this.value, success.value)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            T t = this.value;
            if (t != null) {
                return t.hashCode();
            }
            return 0;
        }

        @Override
        public String toString() {
            return "Success(value=" + this.value + ")";
        }
    }
}
