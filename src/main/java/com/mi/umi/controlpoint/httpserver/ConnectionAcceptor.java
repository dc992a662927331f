package com.mi.umi.controlpoint.httpserver;

/**
 * Keeps a worker free for each accepted connection: adds one whenever none is idle, and stops all
 * workers on shutdown.
 */
public class ConnectionAcceptor extends Thread {

    private final HttpServerThreadPool pool;
    private volatile boolean running = true;

    public ConnectionAcceptor(HttpServerThreadPool pool) {
        super("http-acceptor");
        this.pool = pool;
    }

    @Override
    public void run() {
        while (running) {
            if (pool.getAvailableThreadCount() <= 0) pool.spawnWorker();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
        pool.stopAllWorkers();
    }

    public void shutdown() {
        running = false;
        interrupt();
    }
}
