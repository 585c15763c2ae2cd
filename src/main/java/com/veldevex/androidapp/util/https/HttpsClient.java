/*
 * Builds an Apache HttpClient whose https connections run over the platform's default TLS socket
 * factory, with host name checking. getHttpsClient registers a plain and a TLS socket factory by
 * scheme, puts them under a pooling connection manager and returns the client. Each call builds a
 * new pool. The private factory opens a plain socket and connects it, then layers TLS over it and
 * finishes the handshake before handing it back.
 */
package com.veldevex.androidapp.util.https;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The one HTTP client behind the REST service. Its pooled connections let Retrofit's threads and
 * the managers' blocking calls run at the same time.
 */
public class HttpsClient {

    public static HttpClient getHttpsClient() {
        Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory())
                .build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(schemes);
        connectionManager.setMaxTotal(20);
        // Twenty connections in all and twenty per route, so calls to a single host may use the
        // whole pool at once.
        connectionManager.setDefaultMaxPerRoute(20);

        return HttpClients.custom().setConnectionManager(connectionManager).build();
    }

    /**
     * TLS on the platform's default SSLSocketFactory, checking the host name. The Apache SSL
     * factory can't be used: the platform's legacy org.apache.http.conn.ssl classes hide its own.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            // Unconnected; connectSocket connects it before TLS is layered on.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on, so the certificate is checked
            // against the name that was asked for.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true: closing the TLS socket also closes the plain one beneath it.
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, target, port, true);
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            // Handshaking here makes a certificate or name mismatch fail the connect instead of
            // the first request write.
            sslSocket.startHandshake();
            return sslSocket;
        }
    }
}
