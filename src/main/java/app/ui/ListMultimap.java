/*
 * Narrows Multimap's get, removeAll and replaceValues to return List values.
 */
package app.ui;

import java.util.List;

public interface ListMultimap extends Multimap {
    List get(Object key);

    List removeAll(Object key);

    List replaceValues(Object key, Iterable values);
}
