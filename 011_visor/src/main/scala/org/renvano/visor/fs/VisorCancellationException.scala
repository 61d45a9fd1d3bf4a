/*
 * Signals that an operation was cancelled, optionally carrying the file being processed.
 */
package org.renvano.visor.fs

class VisorCancellationException(val file: Option[VisorFile] = None) extends Exception
