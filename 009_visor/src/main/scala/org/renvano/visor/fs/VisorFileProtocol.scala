/*
 * Lists the file system protocols, each enumeration value named by its lowercase scheme string.
 */
package org.renvano.visor.fs

/**
 * Enumeration of various file protocols.
 */
object VisorFileProtocol extends Enumeration {
    val FILE = Value("file")
    val GGFS = Value("ggfs")
    val HDFS = Value("hdfs")
    val SAMBA = Value("smb")
    val S3 = Value("s3")
    val FTP = Value("ftp")
}
