/*
 * Lists the protocols a VisorFileSystem can report. Each value's string, such as "hdfs", is what
 * fullName and toString print.
 */
package org.renvano.visor.fs

/**
  * Various file protocols.
  */
object VisorFileProtocol extends Enumeration {
    type VisorFileProtocol = Value

    /** Local file system. */
    val FILE = Value("file")

    /** GGFS file system. */
    val GGFS = Value("ggfs")

    /** HDFS file system. */
    val HDFS = Value("hdfs")

    /** Samba file system. */
    val SAMBA = Value("smb")

    /** Amazon S3 file system. */
    val S3 = Value("s3")

    /** FTP file system. */
    val FTP = Value("ftp")
}
