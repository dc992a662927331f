// Stand-in of the network speaker (a device, served by no registry), built on the UPnP stack replacement.
package standin.speaker;

import java.util.LinkedList;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocationListener;

/** A service of the stand-in: each action is a handler run under the speaker's lock. */
class Service extends DvProvider {
    interface Handler { void run(DvInvocation aCall); }
    private final Object iLock;

    Service(DvDevice aDevice, String aDomain, String aType, Object aLock) {
        super(aDevice, aDomain, aType, 1);
        iLock = aLock;
    }
    void action(final String aName, final Handler aHandler) {
        enableAction(new Action(aName), new IDvInvocationListener() {
            public void actionInvoked(long aHandle) {
                DvInvocation call = new DvInvocation(aHandle);
                try {
                    call.readStart();
                    call.writeStart();
                    synchronized (iLock) {
                        aHandler.run(call);
                    }
                    call.readEnd();
                    call.writeEnd();
                } catch (ActionError e) {
                    call.reportActionError(e, aName);
                } catch (RuntimeException e) {
                    // an input the handler cannot use, e.g. a time that is not h:mm:ss
                    call.reportError(402, "Invalid Args");
                }
            }
        });
    }
    PropertyString string(String aName) {
        PropertyString p = new PropertyString(new ParameterString(aName, new LinkedList<String>()));
        addProperty(p);
        return p;
    }
    PropertyUint uint(String aName) {
        PropertyUint p = new PropertyUint(new ParameterUint(aName));
        addProperty(p);
        return p;
    }
}
