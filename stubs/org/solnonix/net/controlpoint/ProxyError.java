// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

/** A failed action: the UPnP error code, and the bare description as message. */
public class ProxyError extends RuntimeException {
    private final int iCode;
    public ProxyError(int aCode, String aDescription) { super(aDescription); iCode = aCode; }
    public int getErrorCode() { return iCode; }
}
