/*
 * Sends one file chunk as an octet-stream request whose method, URL and headers come from the
 * chunk itself. The body streams bytes that the provider opens. Any exception while building the
 * request, or a failed response, ends as a failed result; success carries no value.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.ccvault.KeyValue;
import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.InputStreamRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

public class UploadServiceImpl extends ServiceBase implements UploadService {

    public UploadServiceImpl(CCVaultHttpClient client) {
        super(client);
    }

    @Override
    public void uploadFileChunk(Chunk chunk, CCVaultLogic.ChunkProvider chunkProvider, RequestAborter aborter, ResultHandler<Void> result) {

        try {
            // Each call of the producer reopens the chunk stream, and getLength returns
            // chunk.length so the request has a declared length rather than an unknown one.
            CCVaultHttpClient.Producer<Request.Content> producer = () -> new InputStreamRequestContent(chunkProvider.openChunk()) {
                @Override
                public long getLength() {
                    return chunk.length;
                }
            };

            // Headers stay null when the chunk lists none.
            HttpFields.Mutable headers = null;
            if (chunk.headers != null) {
                headers = HttpFields.build();
                for (KeyValue header : chunk.headers) {
                    headers.add(header.key, header.value);
                }
            }
            // The chunk's method enum is mapped to Jetty's HttpMethod by name.
            client.clientRequest(HttpMethod.fromString(chunk.method.name()), chunk.url, producer, "application/octet-stream", headers, null, true, aborter,
                    res -> {
                        if (res.failed()) {
                            result.handle(AsyncResult.failedResult(res.cause()));
                            return;
                        }

                        result.handle(AsyncResult.succeededResult());
                    }
            );

        } catch (Exception e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }
}
