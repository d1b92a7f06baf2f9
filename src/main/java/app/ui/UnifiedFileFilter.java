package app.ui;

/**
 * Filter for {@link UnifiedFile#listFiles(UnifiedFileFilter)}: accept returns true for the entries
 * to keep.
 */
public interface UnifiedFileFilter {
    boolean accept(UnifiedFile file);
}
