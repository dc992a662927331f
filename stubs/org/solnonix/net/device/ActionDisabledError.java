// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.device;

public class ActionDisabledError extends ActionError {
    public ActionDisabledError() { super(501, "Action not implemented"); }
}
