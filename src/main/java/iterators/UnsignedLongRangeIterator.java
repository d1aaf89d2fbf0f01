/*
 * Walks an unsigned 64-bit progression from a first value toward a last value by a signed step,
 * boxing each value for the generic Iterator interface. The constructor decides once whether the
 * range has any values, comparing bounds as unsigned. nextLong then advances nextValue until it
 * equals end, and after that hasMore is false.
 */
package iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.SinceKotlin;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.markers.KMappedMarker;

@SinceKotlin(version = "1.3")
public final class UnsignedLongRangeIterator implements Iterator, KMappedMarker {
    public final long end;
    public boolean hasMore;
    public long nextValue;
    public final long step;

    public UnsignedLongRangeIterator(long first, long last, long step, DefaultConstructorMarker constructorMarker) {
        this(first, last, step);
    }

    public UnsignedLongRangeIterator(long first, long last, long step) {
        this.end = last;
        boolean nonEmpty = false;
        // With a positive step the range is non-empty only when first is at most last, unsigned. A
        // zero or negative step needs first at least last, e.g. first 5, last 2, step -1 yields 5,
        // 4, 3, 2.
        if (step > 0) {
            nonEmpty = Long.compareUnsigned(first, last) <= 0;
        } else if (Long.compareUnsigned(first, last) >= 0) {
            nonEmpty = true;
        }
        this.hasMore = nonEmpty;
        this.step = step;
        // An empty range parks nextValue on last, so the first nextLong call sees value equal to
        // end with hasMore false and throws.
        this.nextValue = this.hasMore ? first : last;
    }

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }

    public long nextLong() {
        long value = this.nextValue;
        // reaching the end value hands it out once, then the iterator is exhausted
        if (value == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
            return value;
        }
        // The addition wraps as plain long arithmetic, so a negative step subtracts from the
        // unsigned value.
        this.nextValue = this.step + value;
        return value;
    }

    @Override
    public Object next() {
        return Long.valueOf(nextLong());
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
