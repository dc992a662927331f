// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.device;

import org.solnonix.net.controlpoint.Argument;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.ProxyError;

/** Reads the inputs of a call by name and writes its outputs; writeEnd or an error answers it. */
public class DvInvocation implements IDvInvocation {
    private final Invocation iInvocation;

    public DvInvocation(long aHandle) { iInvocation = Invocation.get(aHandle); }
    private Object in(String aName) {
        Argument a = iInvocation.findInput(aName);
        if (a == null) throw new ActionError(402, "Invalid Args");
        return a.getObject();
    }
    public void readStart() { }
    public String readString(String aName) { return (String) in(aName); }
    public int readInt(String aName) { return ((Number) in(aName)).intValue(); }
    public boolean readBool(String aName) { return (Boolean) in(aName); }
    public long readUint(String aName) { return ((Number) in(aName)).longValue(); }
    public void readEnd() { }
    public void writeStart() { }
    public void writeString(String aName, String aValue) { iInvocation.setOutput(aName, aValue); }
    public void writeInt(String aName, int aValue) { iInvocation.setOutput(aName, aValue); }
    public void writeBool(String aName, boolean aValue) { iInvocation.setOutput(aName, aValue); }
    public void writeUint(String aName, long aValue) { iInvocation.setOutput(aName, aValue); }
    public void writeEnd() { iInvocation.complete(null); }
    public void reportActionError(ActionError aError, String aActionName) { iInvocation.complete(new ProxyError(aError.getCode(), aError.getMessage())); }
    public void reportError(int aCode, String aDescription) { iInvocation.complete(new ProxyError(aCode, aDescription)); }
    // calls come from this process
    public String getClientAddress() { return "127.0.0.1"; }
    public int getClientPort() { return 0; }
}
