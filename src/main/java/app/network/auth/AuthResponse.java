package app.network.auth;

/**
 * The signed content of the CS server's reply: the request's nonce, the user's private key
 * enciphered with the key password (Base64), and the user's certificate (Base64 of its DER).
 */
public class AuthResponse {

    private String nonce;
    private String cipheredKey;
    private String x509;

    public String getNonce() {
        return nonce;
    }

    public String getCipheredKey() {
        return cipheredKey;
    }

    public String getX509() {
        return x509;
    }
}
