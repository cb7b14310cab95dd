/*
 * Request factory for Azure storage. It signs requests with an AzureAuthorizer built from the
 * connection params, roots resources at the container name and builds URIs by appending the path
 * to the endpoint URL.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.RequestFactory;

import org.eclipse.jetty.client.HttpClient;

public class AzureRequestFactory extends RequestFactory
{
    private final AzureConnectionParams params;

    public AzureRequestFactory(HttpClient client,
                               AzureConnectionParams params)
    {
        super(client, new AzureAuthorizer(params.accountKey, params.accountSecret));
        this.params = params;
    }

    @Override
    public String getResourceRoot()
    {
        return params.containerName + "/";
    }

    @Override
    public String makeUri(String pathInBucket)
    {
        return params.endpointUrl + pathInBucket;
    }

    @Override
    public String sanitisePath(String path)
    {
        // Percent-encodes only '+' and ','; for example, 'a+b,c' becomes 'a%2Bb%2Cc'.
        return path.replace("+", "%2B").replace(",", "%2C");
    }
}
