/*
 * Builds an in-memory PKCS12 KeyStore from certificate bytes and a password, using the Bouncy
 * Castle provider "BC" after calling SecurityUtil.setupProviders. The byte[] overload converts the
 * password to chars using ISO-8859-1, then delegates to the char[] overload.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.util.ArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

public class VdsKeyStore
{
	private VdsKeyStore()
	{
	}

	public static KeyStore createKeyStore(byte[] certificate, byte[] passwordBytes)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		return createKeyStore(certificate, ArrayUtil.toCharArray(passwordBytes, StandardCharsets.ISO_8859_1));
	}

	public static KeyStore createKeyStore(byte[] certificate, char[] password)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		SecurityUtil.setupProviders();
		try(InputStream byteStream = new ByteArrayInputStream(certificate))
		{
			KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
			// KeyStore.load reads the whole stream. Malformed data or a wrong password surfaces as
			// an IOException.
			keystore.load(byteStream, password);
			return keystore;
		}
		catch(NoSuchProviderException e)
		{
			// A missing "BC" provider is rethrown as an IOException, so callers see only the
			// declared exception types.
			throw new IOException(e);
		}
	}
}
