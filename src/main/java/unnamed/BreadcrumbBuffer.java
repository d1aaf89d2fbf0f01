/*
 * Keeps the most recent breadcrumbs in a bounded first-in-first-out deque, evicting the oldest one
 * when it is full. Every access goes through one lock, so add, clear and snapshot can be called
 * from different threads.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.Intrinsics;

public final class BreadcrumbBuffer {
    public final ArrayDeque crumbs;
    public final int capacity;
    public final Object lock = new Object();

    public BreadcrumbBuffer(int capacity) {
        this.capacity = capacity;
        this.crumbs = new ArrayDeque(RangesKt.coerceAtLeast(capacity, 1));
    }

    public final void clear() {
        synchronized (this.lock) {
            this.crumbs.clear();
        }
    }

    public final void add(Breadcrumb crumb) {
        Intrinsics.checkNotNullParameter(crumb, "crumb");
        synchronized (this.lock) {
            if (this.crumbs.size() >= this.capacity) {
                this.crumbs.pollFirst();
            }
            this.crumbs.offerLast(crumb);
        }
    }

    public final ArrayList snapshot() {
        synchronized (this.lock) {
            // The copy is taken under the lock, so callers can iterate it while other threads keep
            // adding.
            return new ArrayList(this.crumbs);
        }
    }
}
