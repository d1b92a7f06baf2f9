package app.ui;

/**
 * The adapter positions, both ends included, an item may be dragged to.
 */
public final class ItemMoveRange {
    private final int start;
    private final int end;

    public ItemMoveRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public boolean checkInRange(int position) {
        return position >= start && position <= end;
    }
}
