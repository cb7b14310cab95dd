/*
 * Performs the client-side cryptography for clearance. buildOAuthRequestToken signs a one-hour JWT
 * with the service principal's RSA private key and packs it into an OAuth JWT-bearer request.
 * buildEncryptedStreamAndData wraps an upload stream in AES encryption and produces the JSON
 * metadata a receiver needs to unwrap the content key. Both read only the configuration given at
 * construction and keep no other state.
 */
package com.albenex.pss.manager.logic.clearance;

import com.albenex.pss.manager.logic.clearance.dto.EncryptionDataAgentDto;
import com.albenex.pss.manager.logic.clearance.dto.EncryptionDataContextKeyDto;
import com.albenex.pss.manager.logic.clearance.dto.EncryptionDataDto;
import com.albenex.pss.manager.logic.clearance.dto.EncryptionKeyDto;
import com.albenex.pss.manager.logic.clearance.dto.OAuthRequestTokenDto;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;

public class CryptoHelper {

    public static final String GRANT_TOKEN_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private final ClearanceConfiguration config;

    public CryptoHelper(ClearanceConfiguration config) {
        this.config = config;
    }

    public OAuthRequestTokenDto  buildOAuthRequestToken() throws JoseException {
        String clientId = config.getClientId();

        NumericDate now = NumericDate.now();

        JwtClaims claims = new JwtClaims();
        claims.setIssuer(clientId);
        // Issued-at and not-before take the current time before the same NumericDate is moved
        // forward by 60*60 = 3600 seconds for the expiry, giving a one-hour validity window.
        claims.setIssuedAt(now);
        claims.setNotBefore(now);
        now.addSeconds(60*60);
        claims.setExpirationTime(now);

        JsonWebSignature jws = new JsonWebSignature();

        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        jws.setHeader("typ","JWT");
        jws.setPayload(claims.toJson());
        // The configured key must be an RsaJsonWebKey; the cast fails for any other key type.
        jws.setKey(((RsaJsonWebKey) config.getServicePrincipalKey()).getPrivateKey());

        OAuthRequestTokenDto authToken = new OAuthRequestTokenDto();
        authToken.clientId = clientId;
        authToken.grantType = GRANT_TOKEN_TYPE;
        authToken.assertion = jws.getCompactSerialization();

        return authToken;
    }

   public EncryptedStreamAndData buildEncryptedStreamAndData(InputStream stream, EncryptionKeyDto encryptionKey) throws Exception {

        EncryptedStreamAndData encryptedStreamAndData = new EncryptedStreamAndData();

        // With encryption disabled the stream passes through untouched and no encryption data is
        // set, so isEncrypted reports false; encryptionKey is not read on this path and may be
        // null.
        if(config.isEncryptionDisabled()) {
            encryptedStreamAndData.setStream(stream);
        } else {

            // A new 256-bit (32-byte) AES key is generated on each call, so every stream gets its
            // own content key.
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            SecretKey aesKey = keyGen.generateKey();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // No IV is passed, so the cipher chooses a random one, which getIV reads back for the
            // metadata. With PKCS5 padding the ciphertext rounds up to whole 16-byte blocks: 100
            // bytes become 112, and 96 also become 112 because a full padding block is added.
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            // Encryption happens lazily, as the caller reads from the returned stream.
            encryptedStreamAndData.setStream(new CipherInputStream(stream, cipher));

            RsaJsonWebKey webKey = encryptionKey.jsonWebKey;

            // The public key is rebuilt from the JWK's modulus and exponent and then wraps the raw
            // AES key bytes with RSA-OAEP. The result is Base64 encoded and stored next to the key
            // id, so the receiver knows which private key to use.
            RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(webKey.getRsaPublicKey().getModulus(), webKey.getRsaPublicKey().getPublicExponent());
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PublicKey pubKey = fact.generatePublic(rsaKeySpec);

            Cipher rsaCipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, pubKey);

            String wrappedKey = Base64.getEncoder().encodeToString(rsaCipher.doFinal(aesKey.getEncoded()));

            EncryptionDataContextKeyDto contentKey = new EncryptionDataContextKeyDto();
            contentKey.keyId = encryptionKey.jsonWebKey.getKeyId();
            contentKey.encryptedKey = wrappedKey;

            EncryptionDataDto encryptionDataDto = new EncryptionDataDto();
            encryptionDataDto.wrappedContentKey = contentKey;
            encryptionDataDto.contentEncryptionIV = Base64.getEncoder().encodeToString(cipher.getIV());
            encryptionDataDto.encryptionAgent = new EncryptionDataAgentDto();

            encryptedStreamAndData.setEncryptionData(ClearanceUtil.encryptionDataDtoToJson(encryptionDataDto));

        }

        return encryptedStreamAndData;

   }


}
