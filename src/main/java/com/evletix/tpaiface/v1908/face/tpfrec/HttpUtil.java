/*
 * Builds Apache HttpClient instances for the face database requests, with fixed connect and read
 * timeouts and one connection factory per URI scheme. getInstance hands out one shared HttpUtil,
 * but each createHttpClient call builds a new client whose BasicHttpClientConnectionManager keeps
 * a single connection. For https, connectSocket opens a plain TCP socket, and createLayeredSocket
 * then wraps it with the platform's default SSLSocketFactory, completes the handshake and checks
 * the host name before the socket is used.
 */
package com.evletix.tpaiface.v1908.face.tpfrec;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the HTTP clients of the face database requests (HttpPoster).
 */
public class HttpUtil {
    /**
     * Connect timeout: 10 s to set up the TCP connection.
     */
    static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Socket timeout: 30 s without data on a read before the request fails.
     */
    static final int SOCKET_TIMEOUT_MS = 30000;

    private static HttpUtil instance;

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    /**
     * A new client with connect and read timeouts; the system proxy settings apply. Its connections are made by
     * the factories below: Android's own org.apache.http.conn.ssl classes come before the bundled HttpClient's, so
     * the builder's default TLS factory (SSLConnectionSocketFactory) cannot be set up on a device.
     */
    public HttpClient createHttpClient() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .build();
        // Keys are URI schemes; a URL with any other scheme has no factory to connect with.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory())
                .build();
        return HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setConnectionManager(new BasicHttpClientConnectionManager(registry))
                .useSystemProperties()
                .build();
    }

    /**
     * TLS over the system's default socket factory (the device's trusted certificates), with the server's name
     * checked against its certificate.
     */
    static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        private final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            // Returned unconnected; connectSocket binds and connects it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // A socket handed in by the connection manager is reused; otherwise a new one is made.
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            try {
                sock.connect(remoteAddress, connectTimeout);
            } catch (IOException e) {
                // A failed connect closes the socket so its descriptor is not left open, then the
                // error goes to the caller.
                sock.close();
                throw e;
            }
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose true: closing the TLS socket also closes the TCP socket under it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            try {
                // The handshake is forced here, so the certificate and host name check happen
                // before the socket is returned.
                ssl.startHandshake();
                if (!hostnameVerifier.verify(target, ssl.getSession())) {
                    // SSLPeerUnverifiedException is an SSLException, so the catch below also
                    // closes the socket before this is rethrown.
                    throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
                }
            } catch (SSLException e) {
                ssl.close();
                throw e;
            }
            return ssl;
        }
    }
}
