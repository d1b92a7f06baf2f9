/*
 * Wraps an int whose 32 bits are treated as an unsigned number. The static Impl methods work on a
 * raw int, and the instance methods pass them the stored data; boxImpl wraps a raw int and
 * unboxImpl returns it.
 */
package app.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UInt implements Comparable {
    public static final Companion Companion = new Companion(null);
    private final int data;

    private UInt(int data) {
        this.data = data;
    }

    public static final UInt boxImpl(int value) {
        return new UInt(value);
    }

    public static int constructorImpl(int value) {
        return value;
    }

    /**
     * A plain Integer with the same value is not equal; only a UInt holding identical bits is.
     */
    public static boolean equalsImpl(int value, Object other) {
        if (!(other instanceof UInt)) {
            return false;
        }
        return value == ((UInt) other).unboxImpl();
    }

    public static int hashCodeImpl(int value) {
        return value;
    }

    // Formats the bits as an unsigned 32-bit number
    public static String toStringImpl(int value) {
        return String.valueOf(value & 0xffffffffL);
    }

    @Override
    public int compareTo(Object other) {
        int otherData = ((UInt) other).unboxImpl();
        // In unsigned order a stored -1 means 4294967295, so it compares above 1, unlike a signed
        // compare.
        return Integer.compareUnsigned(unboxImpl(), otherData);
    }

    @Override
    public boolean equals(Object other) {
        return equalsImpl(data, other);
    }

    public final int unboxImpl() {
        return data;
    }

    @Override
    public int hashCode() {
        return hashCodeImpl(data);
    }

    @Override
    public String toString() {
        return toStringImpl(data);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
