/*
 * Callbacks a SearchField uses: a per-item keyword test, then delivery of the result list.
 */
package se.dalnetro.mymmxtc.base;

import java.util.List;

public abstract class SearchComparator<T> {

    public abstract boolean matchesSearch(String keyword, T item);
    public abstract void onSearchComplete(List<T> list);

}
