package com.veldevex.androidapp.util.https;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one HTTP client behind the REST service. Its pooled connections let Retrofit's threads and
 * the managers' blocking calls run at the same time.
 */
public class HttpsClient {

    public static HttpClient getHttpsClient() {
        Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory())
                .build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(schemes);
        connectionManager.setMaxTotal(20);
        connectionManager.setDefaultMaxPerRoute(20);

        return HttpClients.custom().setConnectionManager(connectionManager).build();
    }
}
