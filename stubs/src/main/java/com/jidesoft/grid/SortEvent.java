// Stand-in for the JIDE grids SortEvent (not served by Maven Central): the sort order of a model changes.
package com.jidesoft.grid;

import java.util.EventObject;

public class SortEvent extends EventObject {
    public SortEvent(Object src) {
        super(src);
    }
}
