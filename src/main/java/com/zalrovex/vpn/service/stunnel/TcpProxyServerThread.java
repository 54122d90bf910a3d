/*
 * Runs a loopback TCP relay. run binds a server socket on listenPort and accepts clients in a
 * loop, and hands each client to its own thread, which opens a socket to host:remotePort. Each
 * connection then has two copying threads, one per direction, and pipe closes both sockets when
 * either direction ends. Every socket is registered in openSockets, which all these threads share
 * under that list's lock, so close can shut the listener and every live connection from any
 * thread. close sets closed first, so the accept loop and the error logging can tell that the stop
 * was asked for.
 */
package com.zalrovex.vpn.service.stunnel;

import android.content.Context;
import android.net.VpnService;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Forwards every TCP connection made to listenPort on the loopback address to host:remotePort,
 * both ways, until either side closes. The antiprism config points OpenVPN at 127.0.0.1 here.
 * When the context is the VPN service, the outgoing sockets are protected so they bypass the
 * tunnel.
 */
public class TcpProxyServerThread extends Thread {

    private static final String TAG = TcpProxyServerThread.class.getSimpleName();
    private static final int BUFFER_SIZE = 16 * 1024;

    private final Context context;
    private final int listenPort;
    private final String host;
    private final int remotePort;
    /**
     * Sockets that are still open, guarded by synchronizing on the list itself; closeQuietly
     * removes each socket it closes.
     */
    private final List<Closeable> openSockets = new ArrayList<>();
    /**
     * Volatile because close reads it from another thread; it stays null until run has bound the
     * socket.
     */
    private volatile ServerSocket serverSocket;
    private volatile boolean closed;

    public TcpProxyServerThread(Context context, int listenPort, String host, int remotePort) {
        super("TcpProxyServerThread:" + listenPort);
        this.context = context;
        this.listenPort = listenPort;
        this.host = host;
        this.remotePort = remotePort;
    }

    @Override
    public void run() {
        try {
            ServerSocket server = new ServerSocket();
            // Lets the port be bound again at once after an earlier socket on it has closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), listenPort));
            serverSocket = server;
            // Covers close running before serverSocket was set: close found nothing to shut, so
            // the socket is closed here and the loop below never starts.
            if (closed) server.close();
            while (!closed) {
                // Blocks until a client connects; close shuts the server socket, which makes this
                // throw and ends the loop.
                Socket client = server.accept();
                track(client);
                // Connecting runs off the accept thread, so a slow remote host does not hold up
                // further clients.
                new Thread(() -> connect(client), getName() + ":connect").start();
            }
        } catch (IOException e) {
            // After close, an exception from accept is the normal way out, so only an unexpected
            // one is logged.
            if (!closed) Log.e(TAG, "proxy stopped: " + e);
        } finally {
            // Runs on every exit, including a failed bind, so no tracked socket is left open.
            close();
        }
    }

    private void connect(Socket client) {
        Socket remote = new Socket();
        // Tracked before connecting, so close can also abort a connect that is still in progress.
        track(remote);
        try {
            if (context instanceof VpnService) {
                ((VpnService) context).protect(remote);
            }
            // No timeout is given, so this waits as long as the system connect does.
            remote.connect(new InetSocketAddress(host, remotePort));
            Thread upstream = new Thread(() -> pipe(client, remote), getName() + ":up");
            upstream.start();
            // The new thread copies client to remote while this thread copies remote to client.
            pipe(remote, client);
        } catch (IOException e) {
            Log.e(TAG, "cannot reach " + host + ":" + remotePort + ": " + e);
            // Only this connection's two sockets are closed; the proxy keeps accepting.
            closeQuietly(client);
            closeQuietly(remote);
        }
    }

    /**
     * Copies until the source ends, then closes both sockets so the other direction ends too.
     */
    private void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
            // A closed socket ends the copy.
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private void track(Closeable socket) {
        synchronized (openSockets) {
            openSockets.add(socket);
        }
    }

    private void closeQuietly(Closeable socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        synchronized (openSockets) {
            openSockets.remove(socket);
        }
    }

    /**
     * Stops listening and closes every forwarded connection.
     */
    public void close() {
        closed = true;
        ServerSocket server = serverSocket;
        if (server != null) closeQuietly(server);
        List<Closeable> sockets;
        synchronized (openSockets) {
            sockets = new ArrayList<>(openSockets);
        }
        for (Closeable socket : sockets) {
            closeQuietly(socket);
        }
    }
}
