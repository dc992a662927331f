// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import java.util.concurrent.CountDownLatch;

/** Base of the proxies' Sync* helpers: waits for the answer and keeps its error. */
public abstract class SyncProxyAction {
    private final CountDownLatch iDone = new CountDownLatch(1);
    private volatile ProxyError iError;
    private final ICpProxyListener iListener = new ICpProxyListener() {
        public void callbackAsyncComplete(long aAsyncHandle) {
            try {
                completeRequest(aAsyncHandle);
            } catch (ProxyError e) {
                iError = e;
            } finally {
                iDone.countDown();
            }
        }
    };

    public ICpProxyListener getListener() { return iListener; }
    public void waitToComplete() {
        boolean interrupted = false;
        while (true) {
            try {
                iDone.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
    public void reportError() { if (iError != null) throw iError; }
    protected abstract void completeRequest(long aAsyncHandle);
}
