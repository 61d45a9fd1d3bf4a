/* Stand-in for the grid kernel's resource annotation: the field gets the grid of the node it runs on. */
package org.renvano.grid.resources;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface GridInstanceResource {
}
