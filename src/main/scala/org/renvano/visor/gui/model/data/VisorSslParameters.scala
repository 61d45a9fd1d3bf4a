package org.renvano.visor.gui.model.data

/**
  * Storage for SSL parameters.
  *
  * @param protocol Protocol.
  * @param algorithm Algorithm.
  * @param storeType Store type.
  * @param keyStoreFilePath Path to key store.
  * @param keyStorePwd Key store password.
  * @param trustStoreFilePath Path to trust store.
  * @param trustStorePwd Trust store password.
  * @param trustStoreDisabled If `true` then do not load default trust store.
  * @param cipherSuites Set of enabled ciphers.
  * @param protocols Set of enabled protocols.
  */
case class VisorSslParameters(
    protocol: String,
    algorithm: String,
    storeType: String,
    keyStoreFilePath: String,
    keyStorePwd: Array[Char],
    trustStoreFilePath: String,
    trustStorePwd: Array[Char],
    trustStoreDisabled: Boolean,
    cipherSuites: Array[String],
    protocols: Array[String]
)
