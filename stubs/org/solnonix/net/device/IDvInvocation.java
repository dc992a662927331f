// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.device;

/** The call a provider's action handler is answering. */
public interface IDvInvocation {
    String getClientAddress();
    int getClientPort();
}
