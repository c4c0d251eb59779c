/*
 * Enum pairing each key-exchange constant with an algorithm name string.
 */
package unnamed

enum class KeyExchange(val algorithm: String) {
    ECDHE("ECDHE_ECDSA"),
    RSA("RSA");
}
