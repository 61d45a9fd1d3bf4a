package org.renvano.visor.fs

/**
 * Throws from copy if operation was cancelled by user.
 *
 * @param file File that was the target of the operation.
 */
class VisorCancellationException(val file: Option[VisorFile] = None) extends Exception
