/*
 * Generates 2048-bit RSA key pairs as PEM text, and computes a fingerprint from a PEM private key.
 * The static block registers the BouncyCastle provider and prepares one shared generator.
 * generateKey writes both halves through BouncyCastle's PEM writer, then passes the private PEM
 * back to getFingerprint. That method decodes the text with the trilead decoder and derives a hex
 * fingerprint of the public half, encoded as an ssh-rsa key.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.external_agent.dto.KeyAdto;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.crypto.PEMDecoder;
import com.trilead.ssh2.signature.RSAPrivateKey;
import com.trilead.ssh2.signature.RSASHA1Verify;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class KeyUtil{
    public static final Charset PEM_KEY_ENCODING = Charset.forName("ASCII");
    /**
     * Initial capacities of the CharArrayWriter buffers only; the buffers grow if the PEM text is
     * longer.
     */
    public static final int PEM_PRIVATE_KEY_LENGTH = 1675;
    public static final int PEM_PUBLIC_KEY_LENGTH = 395;
    /**
     * One generator, sized to 2048 bits once, is reused by every call to generateKey.
     */
    private static KeyPairGenerator rsaKeyPairGenerator;
    static{
        Security.addProvider(new BouncyCastleProvider());
        try{
            rsaKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
            rsaKeyPairGenerator.initialize(2048);
        }catch(NoSuchAlgorithmException e){
            // Missing RSA support is raised as an Error at class load, so no call to generateKey
            // can run without a generator.
            throw new Error(e);
        }
    }

    /**
     * Returns a KeyAdto holding the private PEM, the public PEM and the fingerprint; on an
     * IOException or InvalidKeyException it prints the stack trace and returns null, so callers
     * must handle null.
     */
    public static KeyAdto generateKey(){
        KeyPair keyPair = rsaKeyPairGenerator.generateKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();
        JcaPEMWriter pemPrivateKeyWriter = null;
        JcaPEMWriter pemPublicKeyWriter = null;
        try{
            CharArrayWriter pemPrivateKeyOs = new CharArrayWriter(PEM_PRIVATE_KEY_LENGTH);
            pemPrivateKeyWriter = new JcaPEMWriter(pemPrivateKeyOs);
            pemPrivateKeyWriter.writeObject(privateKey);
            pemPrivateKeyWriter.flush();

            CharArrayWriter pemPublicKeyOs = new CharArrayWriter(PEM_PUBLIC_KEY_LENGTH);
            pemPublicKeyWriter = new JcaPEMWriter(pemPublicKeyOs);
            pemPublicKeyWriter.writeObject(publicKey);
            pemPublicKeyWriter.flush();


            KeyAdto key = new KeyAdto();
            // The fingerprint comes from the private PEM just written, which also confirms that
            // the text decodes back into an RSA private key.
            key.fingerprint = getFingerprint(pemPrivateKeyOs.toCharArray());
            key.keyText = new String(pemPrivateKeyOs.toCharArray());
            key.publicKeyText = new String(pemPublicKeyOs.toCharArray());
            return key;
        }catch(IOException | InvalidKeyException e){
            e.printStackTrace();
        }finally{
            try{
                pemPrivateKeyWriter.close();
                pemPublicKeyWriter.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Throws InvalidKeyException when the PEM decodes to anything other than an RSA private key;
     * the colons between hex byte pairs are stripped, so "ab:cd:ef" becomes "abcdef".
     */
    public static String getFingerprint(char[] keyChars) throws IOException, InvalidKeyException {
        Object key = PEMDecoder.decode(keyChars, null);
        if (!(key instanceof RSAPrivateKey))
            throw new InvalidKeyException("Key is not an RSA private key");
        return KnownHosts.createHexFingerprint("ssh-rsa", RSASHA1Verify.encodeSSHRSAPublicKey(((RSAPrivateKey)key).getPublicKey())).replaceAll(":", "");
        
    }

}
