/*
 * Pairs a failure cause with a handled flag that can go from unset to set only once. The flag is a
 * volatile int changed through an AtomicIntegerFieldUpdater, so concurrent makeHandled calls have
 * one winner.
 */
package app.ui;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.DebugStringsKt;

public class CompletedExceptionally {
    public final Throwable cause;
    private volatile int _handled$volatile = 0;
    // Looks the field up by name, so the field name must match the string
    private static final AtomicIntegerFieldUpdater handledUpdater =
            AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally.class, "_handled$volatile");

    public CompletedExceptionally(Throwable cause, boolean handled) {
        this.cause = cause;
        this._handled$volatile = handled ? 1 : 0;
    }

    public final boolean isHandled() {
        return handledUpdater.get(this) != 0;
    }

    /**
     * Returns true only for the call that moves the flag from 0 to 1.
     */
    public final boolean makeHandled() {
        return handledUpdater.compareAndSet(this, 0, 1);
    }

    @Override
    public String toString() {
        return DebugStringsKt.getClassSimpleName(this) + "[" + cause + "]";
    }

    /**
     * When mask bit 2 is set, handled is treated as false whatever was passed.
     */
    public CompletedExceptionally(Throwable cause, boolean handled, int mask, DefaultConstructorMarker marker) {
        this(cause, (mask & 2) != 0 ? false : handled);
    }
}
