/* Stand-in for the grid kernel's annotation: the field stays out of S.toString. */
package org.renvano.grid.util.tostring;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface GridToStringExclude {
}
