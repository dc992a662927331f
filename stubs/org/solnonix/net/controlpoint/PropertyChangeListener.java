// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

/** A listener that does nothing, to be overridden where a change matters. */
public class PropertyChangeListener implements IPropertyChangeListener {
    public void notifyChange() { }
}
