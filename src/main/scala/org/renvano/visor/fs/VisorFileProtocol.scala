/*
 * Lists the file system protocols Visor can use; each value's string is the prefix that
 * VisorFileSystem puts into full names, display strings and hash codes.
 */
package org.renvano.visor.fs

/**
  * ==Overview==
  * Visor file protocol.
  *
  * ==Usage==
  * This protocol describes different file system implementation that could be used in Visor.
  */
object VisorFileProtocol extends Enumeration {
    type VisorFileProtocol = Value

    /**
      * This enumeration defines various file system supported by Visor.
      * Local file system, GGFS, HDFS, SAMBA, S3 and FTP.
      */
    val FILE = Value("file")
    val GGFS = Value("ggfs")
    val HDFS = Value("hdfs")
    val SAMBA = Value("smb")
    val S3 = Value("s3")
    val FTP = Value("ftp")
}
