package com.albenex.pss.user.importer.tool.readers.azure.auth;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.graph.authentication.IAuthenticationProvider;

import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * This class will manage the authentication result and will send the access token to confirm we have permissions
 * to read/write data.
 */
public class AuthenticationProvider implements IAuthenticationProvider {

     private final IAuthenticationResult authenticationResult;

     private AuthenticationProvider(IAuthenticationResult authenticationResult) {
          this.authenticationResult = authenticationResult;
     }

     public static AuthenticationProvider from(Configuration configuration) {
          // The token is acquired once here and reused for every request; it is never refreshed,
          // and a null result from authenticate is stored as is.
          final IAuthenticationResult authenticationResult = AuthenticationManager.authenticate(configuration);

          return new AuthenticationProvider(authenticationResult);
     }

     @NotNull
     @Override
     public CompletableFuture<String> getAuthorizationTokenAsync(@NotNull URL requestUrl) {
          // The token is already held, so the future is completed immediately rather than fetched
          // asynchronously; requestUrl is not used.
          CompletableFuture<String> future = new CompletableFuture<>();

          // This is needed to populate the Authorization header for authenticating the HTTP Requests to the Graph API
          future.complete(authenticationResult.accessToken());

          return future;
     }

}
