package org.renvano.visor.fs

/**
 * Enumeration for all folder node file protocols
 */
object VisorFileProtocol extends Enumeration {
    /**
     * Type alias for protocol values; names such as "smb" are what toString returns and what
     * withName looks up.
     */
    type VisorFileProtocol = Value

    /**
     * Local file protocol
     */
    val FILE = Value("file")

    /**
     * IGFS file protocol
     */
    val IGFS = Value("igfs")

    /**
     * HDFS file protocol
     */
    val HDFS = Value("hdfs")

    /**
     * SAMBA file protocol
     */
    val SAMBA = Value("smb")

    /**
     * Amazon S3 file protocol
     */
    val S3 = Value("s3")

    /**
     * FTP file protocol
     */
    val FTP = Value("ftp")
}
