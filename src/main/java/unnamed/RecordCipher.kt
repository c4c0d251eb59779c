package unnamed

/**
 * Encrypts and decrypts TLS records for a negotiated cipher suite.
 */
internal interface RecordCipher {
    fun encrypt(record: TlsRecord): TlsRecord

    fun decrypt(record: TlsRecord): TlsRecord

    /**
     * Constructs record ciphers from cipher suite parameters.
     */
    companion object Factory {
        fun create(
            suite: CipherSuite,
            keyMaterial: ByteArray,
        ): RecordCipher {
            // The when has no else branch, so a new CipherType will not compile until it gets a
            // branch here.
            return when (suite.cipherType) {
                CipherType.GCM -> GcmRecordCipher(suite, keyMaterial)
                CipherType.CBC -> CbcRecordCipher(suite, keyMaterial)
            }
        }
    }
}
