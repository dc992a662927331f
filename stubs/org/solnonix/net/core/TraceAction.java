// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

/** Trace of device-side action calls, written to the log output when a debug level is set. */
public class TraceAction {
    public static void traceUpnpCallIp(String aAddress, int aPort) { Library.log("call from " + aAddress + ":" + aPort); }
    public static void traceUpnpCallBegin(String aAction) { Library.log("begin " + aAction); }
    public static void traceUpnpCallEnd(String aAction) { Library.log("end " + aAction); }
    public static void traceUpnpCallArg(String aName, String aValue) { Library.log("  " + aName + "=" + aValue); }
    public static void traceUpnpCallArg(String aName, int aValue) { traceUpnpCallArg(aName, String.valueOf(aValue)); }
    public static void traceUpnpCallArg(String aName, long aValue) { traceUpnpCallArg(aName, String.valueOf(aValue)); }
    public static void traceUpnpCallArg(String aName, boolean aValue) { traceUpnpCallArg(aName, String.valueOf(aValue)); }
}
