// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

/** A control point started by Library.startCp; startCp may start several on the same subnet. */
public class ControlPointStack {
    ControlPointStack() { }
}
