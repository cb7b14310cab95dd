package com.albenex.pss.user.importer.tool.readers.azure.auth;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientCredential;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * This class is responsible for all the connection/authentication matters with the MS Graph API
 */
public class AuthenticationManager {

     private static final Log LOG = Log.makeLog();

     /**
      * The ".default" scope asks for every application permission already granted to this client
      * in the directory, as the client-credentials flow requires a resource-level scope rather
      * than individual permissions.
      */
     private static final Set<String> SCOPE = Collections.singleton("https://graph.microsoft.com/.default");

     /**
      * Method that manages all the tasks to authenticate the application
      *
      * @param configuration The config file with all the information needed.
      * @return The auth result, or null if the authority URL is not valid.
      */
     public static IAuthenticationResult authenticate(Configuration configuration) {
          try {
               LOG.info("Authenticating to Azure Active Directory...");

               // Built from the configured client secret, so this is an app-only
               // (client-credentials) login with no user interaction.
               IClientCredential credential =
                       ClientCredentialFactory.createFromSecret(configuration.getAzureActiveDirectory().getClientSecret());

               IAuthenticationResult result;
               ConfidentialClientApplication clientApplication =
                       ConfidentialClientApplication
                               .builder(configuration.getAzureActiveDirectory().getClientId(), credential)
                               .authority(configuration.getAzureActiveDirectory().getAuthority()).build();

               ClientCredentialParameters clientCredentialParam =
                       ClientCredentialParameters.builder(SCOPE)
                               .build();

               CompletableFuture<IAuthenticationResult> future = clientApplication
                       .acquireToken(clientCredentialParam);

               // join() blocks until the token arrives and rethrows any token failure as an
               // unchecked CompletionException, so only a malformed authority URL is turned into a
               // null result here.
               result = future.join();
               LOG.info("Authentication successful");

               return result;
          } catch (MalformedURLException e) {
               LOG.error("The URL is not valid: " + e.getMessage());

               return null;
          }
     }

}
