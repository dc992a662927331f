/*
 * Queues sockets for a group of worker threads. The constructor starts poolSize HttpServerWorker
 * threads in one ThreadGroup. queueSocket appends to a FIFO list under socketLock, wakes one
 * waiter on the pool's monitor and raises pendingCount, and takeSocket removes from the front.
 * pendingCount has its own countLock, and getAvailableThreadCount subtracts it from the group's
 * live thread count.
 */
package com.mi.umi.controlpoint.httpserver;

import android.content.Context;

import java.net.Socket;
import java.util.ArrayList;

public class HttpServerThreadPool {

    private final int poolSize;
    private ArrayList<Socket> sockets;
    private int pendingCount = 0;
    private ThreadGroup group = new ThreadGroup("http-servers");
    private byte[] socketLock = new byte[0];
    private byte[] countLock = new byte[0];
    private Context context = null;

    public HttpServerThreadPool(Context context, int initialSize) {
        this.context = context;
        poolSize = initialSize;
        sockets = new ArrayList<Socket>(poolSize / 3);

        for (int i = 0; i < poolSize; i++) {
            this.spawnWorker();
        }
    }

    public HttpServerThreadPool(Context context) {
        this(context, 10);
    }

    public boolean isQueueEmpty() {
        synchronized (this.socketLock) {
            return this.sockets.isEmpty();
        }
    }

    /**
     * Returns the oldest queued socket, or null when the queue is empty.
     */
    public Socket takeSocket() {
        synchronized (this.socketLock) {
            Socket socket = null;
            if (!this.sockets.isEmpty()) {
                socket = this.sockets.remove(0);
            }
            return socket;
        }
    }

    public void spawnWorker() {
        try {
            // Passing the group makes the worker count in activeCount and show up in enumerate.
            new HttpServerWorker(this.context, this.group, this).start();
        } catch (Exception e) {
        }
    }

    public synchronized void stopFirstWorker() {
        HttpServerWorker[] workerThreads = new HttpServerWorker[this.getActiveThreadCount()];
        this.group.enumerate(workerThreads);
        workerThreads[0].stopWorker();
    }

    public void stopAllWorkers() {
        HttpServerWorker[] workerThreads = new HttpServerWorker[this.getActiveThreadCount()];
        this.group.enumerate(workerThreads);
        // enumerate can fill fewer slots than the array if a thread ended after the count was
        // taken, which is why null slots are skipped.
        for (HttpServerWorker workerThread : workerThreads) {
            if (workerThread != null) {
                workerThread.stopWorker();
            }
        }
    }

    /**
     * A null socket is ignored. notify wakes at most one thread that is waiting on this pool's
     * monitor.
     */
    public void queueSocket(Socket socket) {
        if (socket != null) {
            synchronized (this.socketLock) {
                this.sockets.add(socket);
            }

            synchronized (this) {
                this.notify();
            }

            this.incrementPending();
        }
    }

    public int getActiveThreadCount() {
        return this.group.activeCount();
    }

    /**
     * The result can go negative: 10 live threads with 12 pending gives -2.
     */
    public int getAvailableThreadCount() {
        return this.getActiveThreadCount() - this.getPendingCount();
    }

    public int getPendingCount() {
        synchronized (this.countLock) {
            return this.pendingCount;
        }
    }

    public synchronized void incrementPending() {
        synchronized (this.countLock) {
            ++this.pendingCount;
        }
    }

    public synchronized void decrementPending() {
        synchronized (this.countLock) {
            --this.pendingCount;
        }
    }
}
