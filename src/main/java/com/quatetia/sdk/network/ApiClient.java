/*
 * Holds one shared OkHttp client for the SDK, with fixed timeouts and an interceptor that logs
 * each URL with its round-trip time. postRequest runs a blocking POST whose payload is one Base64
 * form value, and decodes the Base64 body into the returned text. randomNonce supplies that form
 * field's name, so each request uses a fresh name of one to sixteen alphanumeric characters.
 */
package com.quatetia.sdk.network;

import android.util.Base64;

import com.quatetia.sdk.utils.SdkLog;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiClient {

    private OkHttpClient client;
    private static volatile ApiClient instance;

    ApiClient() {
        // Connects and writes time out after 10 seconds and reads after 30, so a stalled server
        // fails the call with an IOException instead of blocking forever.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(
                        new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // The timing wraps only chain.proceed; for example 4,200,000 ns
                                // between t1 and t2 is logged as 4.2ms.
                                long t1 = System.nanoTime();
                                Request request = chain.request();
                                Response response = chain.proceed(request);
                                long t2 = System.nanoTime();
                                SdkLog.logInfo(String.format("Received response for %s in %.1fms%n", request.url(), (t2 - t1) / 1e6d));
                                return response;
                            }
                        })
                .build();
    }

    /**
     * Double-checked locking; the volatile field stops another thread from seeing a half-built
     * instance.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    // The payload is sent Base64-encoded under a random form field name; the response is Base64 too.
    public String postRequest(String url,String data) throws IOException {
        // Runs synchronously on the calling thread, so on Android it must not be called from the
        // main thread; data.getBytes uses the platform default charset.
        String fieldName = randomNonce();
        FormBody formBody = new FormBody.Builder()
                .add(fieldName,Base64.encodeToString(data.getBytes(), Base64.DEFAULT))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        Response response = client.newCall(request).execute();
        // The body is decoded whatever the HTTP status; Base64.decode throws
        // IllegalArgumentException on text that is not valid Base64, and that reaches the caller.
        return new String(Base64.decode(response.body().string(),Base64.DEFAULT));
    }
    public static String  randomNonce(){
        String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new Random();
        // nextInt(16) gives 0 to 15, so the name is 1 to 16 characters long, each picked
        // independently from the 62-character alphabet.
        int length  = random.nextInt(16) + 1;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            stringBuilder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return stringBuilder.toString();
    }

}
