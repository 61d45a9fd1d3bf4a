/*
 * Wraps an I/O failure together with the file it concerned.
 */
package org.renvano.visor.fs

class VisorFileGuardException(val file: VisorFile, cause: Throwable) extends Exception(cause)
