package app.ui;

import java.util.List;

/**
 * Narrows these methods to return List, and raw types leave element casts to callers.
 */
public interface ListMultimap extends Multimap {
    List get(Object obj);

    List removeAll(Object obj);

    List replaceValues(Object obj, Iterable iterable);
}
