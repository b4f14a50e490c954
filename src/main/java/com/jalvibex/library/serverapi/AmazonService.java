package com.jalvibex.library.serverapi;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a bundle to the endpoint that create-issue returned, as a PUT of the raw file.
 */
public class AmazonService {
    /**
     * contentType may be empty, then the body is sent without a Content-Type. The response is
     * closed before it is returned; only its status is meant to be read.
     */
    public Response uploadBundle(OkHttpClient client, String endpointUrl, File bundle, String contentType) throws IOException {
        Request request = new Request.Builder()
                .url(endpointUrl)
                .put(RequestBody.create(MediaType.parse(contentType), bundle))
                .build();

        Response response = client.newCall(request).execute();
        response.close();
        return response;
    }
}
