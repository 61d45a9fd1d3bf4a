package org.renvano

/**
 * Visor package object.
 */
package object visor {
}
