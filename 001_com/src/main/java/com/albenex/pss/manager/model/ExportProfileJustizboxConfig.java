/*
 * Holds settings for a token host, an upload host with Kerberos options, and success and error
 * mail texts. The as...ConfigurationProfile methods collapse the connection settings into one
 * underscore-joined key. Certificates, passwords, trust stores and Kerberos file paths enter the
 * key only as MD5 hex digests. The mail fields and the certificate detail objects are not part of
 * the key.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;

import org.apache.commons.codec.digest.DigestUtils;

public class ExportProfileJustizboxConfig {

	public String tokenHost;

	public boolean tokenMtlsEnabled;

	public String tokenClientCertificate;

	public String tokenClientCertPassword;

	public boolean mtlsTrustStoreEnabled;

	public String mtlsTrustStore;

	public String mtlsTrustStorePassword;

	public SSLDetailAdto certificateDetails;

	public SSLDetailAdto trustStoreDetails;

	public String uploadHost;

	public boolean uploadKerberosProxyEnabled;

	public String uploadKerberosSPN;

	public boolean uploadKerberosUseServiceUser;

	public String uploadKerberosPathToKrb5Conf;

	public String uploadKerberosPathToKeyTab;

	public String uploadKerberosClientPrincipal;

	public String successMailSubject;

	public String successMailBody;

	public boolean successMailAsHtml;

	public String errorMailSubject;

	public String errorMailBody;

	public boolean errorMailAsHtml;

	public String asConfigurationProfile() {
		// Token key, an underscore, then upload key.
		return String.format("%s_%s", asTokenConfigurationProfile(), asUploadConfigurationProfile());
	}

	/**
	 * Returns one of three shapes: host only; host plus certificate and password digests; or those
	 * plus trust store and trust store password digests. The trust store flag counts only when
	 * mTLS is on. For example, with mTLS off and tokenHost "h" the result is "h".
	 */
	public String asTokenConfigurationProfile() {
		if (tokenMtlsEnabled) {
			if (mtlsTrustStoreEnabled) {
				return String.format("%s_%s_%s_%s_%s", 
					tokenHost, 
					DigestUtils.md5Hex(tokenClientCertificate),
					DigestUtils.md5Hex(tokenClientCertPassword),
					DigestUtils.md5Hex(mtlsTrustStore),
					DigestUtils.md5Hex(mtlsTrustStorePassword));
			}
			else {
				return String.format("%s_%s_%s", 
									tokenHost, 
									DigestUtils.md5Hex(tokenClientCertificate),
									DigestUtils.md5Hex(tokenClientCertPassword));
			}
		}
		else {
			return String.format("%s",
								tokenHost);
		}
	}

	/**
	 * Booleans print as true or false, and nulls print as "null". For example, host "u", both
	 * flags false and the SPN and both paths null give "u_false_false_null_null_null". The two
	 * paths are hashed only when they are non-null.
	 */
	public String asUploadConfigurationProfile() {
		return String.format("%s_%s_%s_%s_%s_%s",
							 uploadHost,
							 uploadKerberosProxyEnabled,
							 uploadKerberosUseServiceUser,
							 uploadKerberosSPN,
							 uploadKerberosPathToKeyTab == null ? null : DigestUtils.md5Hex(uploadKerberosPathToKeyTab),
							 uploadKerberosPathToKrb5Conf == null ? null : DigestUtils.md5Hex(uploadKerberosPathToKrb5Conf));
	}
}
