package org.renvano.visor.fs

/**
 * File system protocol definition.
 */
object VisorFileProtocol extends Enumeration {
    /** Protocol type */
    type VisorFileProtocol = Value

    /** Local file system. */
    val FILE: VisorFileProtocol = Value("file")

    /** Grid file system. */
    val GGFS: VisorFileProtocol = Value("ggfs")

    /** Hadoop distributed file system. */
    val HDFS: VisorFileProtocol = Value("hdfs")

    /** SAMBA file system. */
    val SAMBA: VisorFileProtocol = Value("smb")

    /** S3 file system. */
    val S3: VisorFileProtocol = Value("s3")

    /** FTP file system. */
    val FTP: VisorFileProtocol = Value("ftp")
}
