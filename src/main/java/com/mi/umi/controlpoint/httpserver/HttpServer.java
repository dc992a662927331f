/*
 * Runs the accept loop of the local HTTP server. start() binds the listening socket, run() hands
 * each accepted socket to the pool's queue, and shutdown() closes the listener to end the loop.
 */
package com.mi.umi.controlpoint.httpserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the port the mDNS service advertises and hands each connection to the pool.
 */
public class HttpServer extends Thread {

    private final HttpServerThreadPool pool;
    private final int port;
    private ServerSocket serverSocket = null;

    public HttpServer(HttpServerThreadPool pool, int port) {
        super("http-server");
        this.pool = pool;
        this.port = port;
    }

    /**
     * Binds before the thread starts, so a port already in use fails in the caller as
     * IllegalStateException, and run() never sees a null socket.
     */
    @Override
    public synchronized void start() {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.start();
    }

    @Override
    public void run() {
        try {
            while (!serverSocket.isClosed()) {
                Socket socket = serverSocket.accept();
                pool.queueSocket(socket);
            }
        } catch (IOException e) {
            // closed by shutdown
        }
    }

    /**
     * Closing the socket makes the blocked accept() throw, and run() treats that as the end of the
     * loop.
     */
    public void shutdown() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
        }
    }
}
