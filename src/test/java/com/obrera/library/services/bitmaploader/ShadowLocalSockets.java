/*
 * Carries a named Android local socket over a loopback TCP connection, through a static map from
 * socket name to port. The shadowed LocalServerSocket constructor opens a TCP server and records
 * its port under the name. A shadowed LocalSocket's connect looks that port up, so the server has
 * to be constructed before any client connects. accept blocks until a TCP client arrives and then
 * wraps it in a new LocalSocket, so both ends read and write through plain TCP streams.
 */
package com.obrera.library.services.bitmaploader;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric has no local (Unix) sockets: these shadows carry a named local socket over a
 * loopback TCP connection, so the bitmap service's sender and the loader can talk in one JVM.
 */
public final class ShadowLocalSockets {

    /**
     * Static and concurrent because the server and client shadows are separate instances, often on
     * different threads, that must see the same name-to-port entries.
     */
    private static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();

    private ShadowLocalSockets() {
    }

    @Implements(LocalServerSocket.class)
    public static class ShadowLocalServerSocket {

        private ServerSocket server;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            // Port 0 lets the system choose a free port. The socket is bound to loopback only,
            // with a backlog of 50 pending connections.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            PORTS.put(name, server.getLocalPort());
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            final LocalSocket socket = new LocalSocket();
            ((ShadowLocalSocket) Shadow.extract(socket)).socket = server.accept();
            return socket;
        }

        @Implementation
        protected void close() throws IOException {
            server.close();
        }
    }

    @Implements(LocalSocket.class)
    public static class ShadowLocalSocket {

        private Socket socket;

        /**
         * Empty, so no native socket is made; the field stays null until connect or accept sets
         * it.
         */
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            final Integer port = PORTS.get(endpoint.getName());
            // An unknown name fails with an IOException, as a refused local connection would.
            if (port == null) throw new IOException("No server: " + endpoint.getName());
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Implementation
        protected void close() throws IOException {
            // The null check lets a socket that was never connected or accepted close without
            // error.
            if (socket != null) socket.close();
        }
    }
}
