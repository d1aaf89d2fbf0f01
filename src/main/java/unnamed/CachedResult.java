/*
 * Immutable value pairing a boolean detection outcome with a long timestamp. Equality, hashing and
 * toString all use both fields, so two instances with the same outcome but different timestamps
 * are unequal.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detection result together with the time it was recorded.
 */
public final class CachedResult {
    public final boolean result;
    public final long timestamp;

    public CachedResult(boolean result, long timestamp) {
        this.result = result;
        this.timestamp = timestamp;
    }

    @Override
    @NotNull
    public String toString() {
        return "CachedResult(result=" + this.result + ", timestamp=" + this.timestamp + ')';
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(this.result);
        // Combines the two field hashes as 31 * hash(result) + hash(timestamp), the same two
        // fields that equals compares.
        return (result * 31) + Long.hashCode(this.timestamp);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof CachedResult == false) {
            return false;
        } else {
            CachedResult cachedResult = (CachedResult) other;
            return this.result == cachedResult.result && 
                this.timestamp == cachedResult.timestamp;
        }
    }
}
