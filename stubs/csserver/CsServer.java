/*
 * Serves the CS login over HTTP on loopback. The constructor loads the server's private key from
 * Base64 PKCS#8 text, adds the demo user and routes /cs/auth/ to handle; start launches the server
 * and returns the bound port. addUser makes a 2048-bit RSA pair per user and has issueCertificate
 * sign it with the server key. handle answers 400 with an empty body on any parse, decrypt or
 * encoding failure, and 403 on bad credentials or an expired exp.
 */
package csserver;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the CS (cloud certificate) server, which can't be had: a small HTTP server on
 * loopback. It holds its RSA key pair (the app's cs_public_key is the public half) and users, each
 * with a password, a key password, and a key pair with a certificate that the server issues.
 * GET /cs/auth/{certType}/{clientId}/clientCert?jwe=... takes the RSA-OAEP JWE that CsAuthClient
 * sends, checks its exp and the credentials (403 when wrong or expired), and answers a JSON string:
 * a JWE ("dir", A128GCM, the request's symmetricKey) around a JWS (RS256, the server's key) of
 * {nonce, cipheredKey, x509}. cipheredKey is the user's PKCS#8 key as Base64 text, enciphered
 * with AES/ECB under PBKDF2-HMAC-SHA1 of the key password (salt SHA-1 of it, 1000 rounds,
 * 256 bits), then Base64: what CsManager.decryptKey reverses.
 * Run: java -cp CLASSPATH csserver.CsServer [port]; users: demo / demo-pass, key password 1234.
 */
public class CsServer {

    public static final int DEFAULT_PORT = 18089;

    private static final String SERVER_KEY = "MIIEjTQEKHHZXrytgyoQ6x3SNBNVAINLGRroelSrGaWPNkOCVSPkZmE6lyWAi3HNObQHOWVNq8Vy79ySO1hVfpsA"
            + "UgsyD7ZNzBKE4PSs8P6av+4uvEmo8M/xqP8Vtkd3IMjD4rx/zRvBCB1AvpYQgSeQGdOhbUWXyw/2K1D7wh7gnilI"
            + "9HTcTOsKGqnKvh0ut7/ERkejbluGzv7SQzo7hJP5vVAEN0WpQPLaeI39YHhlxVIw/18n9fhpQTalLH1j/zuJcQTi"
            + "wCf1M5QdICzKu+LTBPJCre406uCUeITz6MGVPeJDVsBlCVlBdRNTYPuHVTjHSmruT3YCGETQFv3Az2+4UXuM3lB3"
            + "X5OQ5FCC8BBdHTKmkikqBrrRIHEPK0x3x/CwyBtwOfEYQQOTqhGZMh1NKWq1mlYeRL9nO+rz9vxK38Pl2OGynAz/"
            + "kCSnGRwkjxDN2F9O2S78mmhZJEGHSvoOHCPnYTCZErRNc/8peXkcf8nKdnMwoTwa+H/ZKqrjF5whsrClrVS6RzpD"
            + "9VEmCtzF/GXM/WXDU1UTkBV1HLchMRnqIv0S6scuBzhCWAmsfiR5L8mlHRyp1lxowhlWlfpQdKMmoVfSIkLpweBz"
            + "O0qQTE6okvY9UcTABT+Q2ZQWfL6YgQ++chgMbAje8LQ0r42Z029gIUpqt+as8xr0h+gc3xRZQnKDbQq16nf+XYbh"
            + "Jwoou6Cl2eXKqgtavzDaaWfpcRMVODCv+YlsNDd09AVPsRWnZzbOwVmEplDf/V1dONpMeVfn3iGje9A1or1Om91H"
            + "3lh91Yl529b1OXj0Z8AUJ/hGDoUYGhyuW/oa5KAx40i/H6scnDZdX6IfhXlOUGNu0Cp7eLSWWfYDmxXZOM0Nx/aV"
            + "KheJ5oRpaqfmtAG/EJZdzAaUkNDraZUEgoCu96JybXNSpCA5/LW0ZkHprTpbqHHeYcJV3svO8aGlnYKjsTzbC9qA"
            + "URNAqJ2nGQLyFX90j0IfBTjAPoUiX1jBsbgTxUEfrCv6SCPcXfi2LhlEyRKNp/T+SBX3/eOnJJvUHxjG7TnHz65/"
            + "rbi3dZFypDquhae2B5RiuVUglDutF57hDrV8h3xNfTVTlFD+AOUcmM2ZyCB0Q9A+NPt9l385zurNT0CMPWtOwOv0"
            + "iKW//wYy4zBxK0iL/NOC3R4KlaPAIXAqDsJWVZa2vDsRHW+FGuIhL29j6c5M1d+sugvMYtF6PpPdzVqn7tTLq9Kc"
            + "hxKR+Z4mOYiYiKbgetKicu1k0eNvxAtmP70aTDpLmCTWiW821we8Sq/yBes8+nPdxrNmxndICw6KiyXXxKXVQsQG"
            + "b+j8irXB3pwMRGICFlHlYq5F8No5fxZxY4z7Ul4BaH2WoGNJvcekNWDLzWGSoosX4zIUKaqlaiBX1hiIQfwFimXS"
            + "bJZuT0sZiPECTQU5+midLtKVAOZyn00pZRLVi+oyNhCGNieuYMmC86K+vJ/puy5tzeHnCkQvgpKEyqiu/7bx+2Ht"
            + "u9FS3wsjSsIneJFrxYOID8NciQbqnr0kIq247AP4mZ/jGX5GIeUUNIInucnUqpmJjVaUkocLDf6QWAzFFcGL9ZQV"
            + "bUVKwu2wwffM/JoKOXdH+0t8VL4jIvyNqJPoJAp=";

    private final HttpServer server;
    private final RSAPrivateKey serverKey;
    private final Map<String, User> users = new LinkedHashMap<>();

    private static class User {
        String password;
        String keyPassword;
        KeyPair keys;
        byte[] certificate;
    }

    public CsServer(int port) throws Exception {
        serverKey = (RSAPrivateKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SERVER_KEY)));
        addUser("demo", "demo-pass", "1234");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cs/auth/", this::handle);
    }

    /** Adds a user with a new key pair and a certificate issued by the server. */
    public void addUser(String name, String password, String keyPassword) throws Exception {
        User user = new User();
        user.password = password;
        user.keyPassword = keyPassword;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        user.keys = generator.generateKeyPair();
        user.certificate = issueCertificate(name, user.keys);
        users.put(name, user);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private byte[] issueCertificate(String name, KeyPair keys) throws Exception {
        long now = System.currentTimeMillis();
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(now));
        tbs.setIssuer(new X500Name("CN=CS stand-in"));
        tbs.setSubject(new X500Name("CN=" + name));
        tbs.setStartDate(new Time(new Date(now - 3600000L)));
        tbs.setEndDate(new Time(new Date(now + 365L * 86400000L)));
        tbs.setSignature(algorithm);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(serverKey);
        signature.update(certificate.getEncoded());
        ASN1EncodableVector parts = new ASN1EncodableVector();
        parts.add(certificate);
        parts.add(algorithm);
        parts.add(new DERBitString(signature.sign()));
        return new DERSequence(parts).getEncoded();
    }

    private static byte[] encipherKey(String keyPassword, byte[] content) throws Exception {
        byte[] salt = MessageDigest.getInstance("SHA-1").digest(keyPassword.getBytes(StandardCharsets.UTF_8));
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(keyPassword.toCharArray(), salt, 1000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(content);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        try {
            String query = exchange.getRequestURI().getRawQuery();
            // A query without a leading jwe= parameter yields an empty string, which
            // JWEObject.parse rejects, so such requests end in 400.
            String jwe = query != null && query.startsWith("jwe=") ? URLDecoder.decode(query.substring(4), "UTF-8") : "";
            JWEObject request = JWEObject.parse(jwe);
            request.decrypt(new RSADecrypter(serverKey));
            Map<String, Object> fields = request.getPayload().toJSONObject();
            User user = users.get(String.valueOf(fields.get("user")));
            Number exp = (Number) fields.get("exp");
            // exp is compared with System.currentTimeMillis, so it is read as milliseconds since
            // the epoch; a non-numeric exp fails the cast and gives 400.
            if (user == null || !user.password.equals(fields.get("password"))
                    || exp == null || exp.longValue() < System.currentTimeMillis()) {
                status = 403;
            } else {
                Base64.Encoder base64 = Base64.getEncoder();
                byte[] keyText = base64.encode(user.keys.getPrivate().getEncoded());
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("nonce", fields.get("nonce"));
                answer.put("cipheredKey", base64.encodeToString(encipherKey(user.keyPassword, keyText)));
                answer.put("x509", base64.encodeToString(user.certificate));
                JWSObject signed = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload(answer));
                signed.sign(new RSASSASigner(serverKey));
                JWEObject reply = new JWEObject(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128GCM), new Payload(signed.serialize()));
                byte[] symmetricKey = Base64.getDecoder().decode(String.valueOf(fields.get("symmetricKey")));
                reply.encrypt(new DirectEncrypter(new SecretKeySpec(symmetricKey, "AES")));
                status = 200;
                body = "\"" + reply.serialize() + "\"";
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A length of -1 tells HttpServer that no body follows, as for the empty 400 and 403
        // answers.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        System.out.println("CS stand-in on 127.0.0.1:" + new CsServer(port).start());
    }
}
