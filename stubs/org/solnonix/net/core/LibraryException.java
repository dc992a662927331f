// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

public class LibraryException extends Exception {
    public LibraryException(String aMessage) { super(aMessage); }
}
