package app.ui;

/**
 * Filter for {@link UnifiedFile#listFiles(FileFilter2)}: accept returns true for the entries to
 * keep.
 */
public interface FileFilter2 {
    boolean accept(UnifiedFile file);
}
