/*
 * Connects the scribejava HttpClient interface to OkHttp. Each execute overload picks a BodyType
 * and passes the call to executeRequest, which builds an OkHttp request, runs it on the calling
 * thread and repackages the status, headers and body stream into a scribejava Response. One
 * OkHttpClient is built in the constructor and shared by every call until close stops its
 * dispatcher executor and closes its connections that have no calls.
 */
package com.github.scribejava.httpclient.okhttp;

import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.model.Verb;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RealConnectionPool;
import okhttp3.internal.http.HttpMethod;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * {@link HttpClient} that executes requests with an {@link OkHttpClient}. {@link #close()} shuts down the client's
 * dispatcher and evicts its idle connections.
 */
public class OkHttpHttpClient implements HttpClient {

    /**
     * Used as the body's media type when the caller's headers map has no "Content-Type" key.
     */
    public static final MediaType FORM_MEDIA_TYPE
            = MediaType.parse("application/x-www-form-urlencoded");

    public final OkHttpClient client;

    public OkHttpHttpClient(OkHttpHttpClientConfig config) {
        final OkHttpClient.Builder okHttpClientBuilder = config.getClientBuilder();
        // A null builder from the config falls back to a plain OkHttpClient with default settings.
        client = okHttpClientBuilder == null ? new OkHttpClient() : new OkHttpClient(okHttpClientBuilder);
    }

    /**
     * Each constant casts content to its own type, so content of any other type throws
     * ClassCastException.
     */
    public enum BodyType {
        BYTE_ARRAY {
            @Override
            public RequestBody createRequestBody(MediaType mediaType, Object content) {
                return RequestBody.create((byte[]) content, mediaType);
            }
        },
        STRING {
            @Override
            public RequestBody createRequestBody(MediaType mediaType, Object content) {
                return RequestBody.create((String) content, mediaType);
            }
        },
        FILE {
            @Override
            public RequestBody createRequestBody(MediaType mediaType, Object content) {
                return RequestBody.create((File) content, mediaType);
            }
        };

        public abstract RequestBody createRequestBody(MediaType mediaType, Object content);
    }

    @Override
    public void close() {
        // After shutdown the executor takes no new asynchronous calls, but tasks already running
        // go on.
        client.dispatcher().executorService().shutdown();
        RealConnectionPool pool = client.connectionPool().getDelegate$okhttp();

        // Close every connection that has no calls in flight
        Iterator<RealConnection> iterator = pool.d.iterator();
        while (iterator.hasNext()) {
            RealConnection connection = iterator.next();
            Socket socket = null;
            // The call list is checked and the connection is barred from new exchanges while its
            // lock is held; the socket is closed only after the lock is released.
            synchronized (connection) {
                if (connection.getCalls().isEmpty()) {
                    iterator.remove();
                    connection.setNoNewExchanges(true);
                    socket = connection.socket();
                }
            }
            if (socket != null) {
                Util.closeQuietly(socket);
            }
        }
        // Connections that still carry calls stay in pool.d; pool.b.a() runs only when none
        // remain.
        if (pool.d.isEmpty()) {
            pool.b.a();
        }
    }

    @Override
    public com.github.scribejava.core.model.Response execute(
            String userAgent,
            Map<String, String> headers, Verb httpVerb, String completeUrl,
            byte[] bodyContents) {
        return executeRequest(userAgent, headers, httpVerb, completeUrl, BodyType.BYTE_ARRAY, bodyContents);
    }

    public final com.github.scribejava.core.model.Response executeRequest(String userAgent,
                                                                         Map<String, String> headers,
                                                                         Verb httpVerb, String completeUrl,
                                                                         BodyType bodyType,
                                                                         Object content) {
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(completeUrl);

        final String method = httpVerb.name();
        // The body is null when content is null or the verb permits no body; for example, a GET
        // with bytes sends no body and the bytes are dropped.
        final RequestBody requestBody = content == null || !HttpMethod.permitsRequestBody(method)
                ? null
                : bodyType.createRequestBody(headers.containsKey("Content-Type")
                        ? MediaType.parse(headers.get("Content-Type"))
                        : FORM_MEDIA_TYPE,
                        content);

        // OkHttp rejects a null body for verbs that require one, so a POST with null content
        // throws IllegalArgumentException here.
        requestBuilder.method(method, requestBody);

        // addHeader appends, so repeated values are all sent; the later header call for User-Agent
        // replaces any User-Agent taken from the map.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }
        if (userAgent != null) {
            requestBuilder.header("User-Agent", userAgent);
        }

        final Call call = client.newCall(requestBuilder.build());
        final Response response = call.execute();
        final InputStream body;
        final Headers headersResponse = response.headers();
        HashMap<String, String> map = new HashMap<>();
        // A case-insensitive set gives one map key per header name, whatever its case;
        // headersResponse.get returns the last value for that name, so with two Set-Cookie headers
        // only the second one is kept.
        TreeSet<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        int size = headersResponse.size();
        for (int i = 0; i < size; i++) {
            result.add(headersResponse.name(i));
        }
        Iterator<String> iterator = Collections.unmodifiableSet(result).iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            map.put(name, headersResponse.get(name));
        }
        // The stream is left open for the caller to read; it is not read or buffered here.
        final ResponseBody responseBody = response.body();
        if (responseBody != null) {
            body = responseBody.byteStream();
        } else {
            body = null;
        }
        final int code = response.code();
        final String message = response.message();
        // The scribejava Response receives the stream, body and response so it can close them;
        // this array holds a null body when the response has none.
        final Closeable[] closeables = {body, responseBody, response};
        return new com.github.scribejava.core.model.Response(code, message, map, body, closeables);
    }


    @Override
    public com.github.scribejava.core.model.Response execute(
            String userAgent, Map<String, String> headers,
            Verb httpVerb, String completeUrl, String bodyContents) {
        return executeRequest(userAgent, headers, httpVerb, completeUrl, BodyType.STRING, bodyContents);
    }
}
