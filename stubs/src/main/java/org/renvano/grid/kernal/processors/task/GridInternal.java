/*
 * Stand-in for the grid kernel's marker of internal (system) tasks: Visor's own tasks carry it so
 * that the grid does not list them among the user's tasks.
 */
package org.renvano.grid.kernal.processors.task;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a task class as internal.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GridInternal {
    // No-op.
}
