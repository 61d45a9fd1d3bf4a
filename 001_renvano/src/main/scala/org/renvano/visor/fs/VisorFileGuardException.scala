package org.renvano.visor.fs

/**
 * Throws from copy if target should be deleted in case of exception.
 *
 * @param file File that was the target of the operation.
 */
class VisorFileGuardException(val file: VisorFile, cause: Throwable) extends Exception(cause)
