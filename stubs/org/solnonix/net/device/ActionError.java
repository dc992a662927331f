// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.device;

/** Thrown by an action handler to answer with a UPnP error. */
public class ActionError extends RuntimeException {
    private final int iCode;
    public ActionError(int aCode, String aDescription) { super(aDescription); iCode = aCode; }
    public int getCode() { return iCode; }
}
