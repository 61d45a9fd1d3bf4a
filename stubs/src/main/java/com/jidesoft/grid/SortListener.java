// Stand-in for the JIDE grids SortListener (not served by Maven Central): told before and after a model re-sorts.
package com.jidesoft.grid;

import java.util.EventListener;

public interface SortListener extends EventListener {
    void sortChanging(SortEvent e);

    void sortChanged(SortEvent e);
}
