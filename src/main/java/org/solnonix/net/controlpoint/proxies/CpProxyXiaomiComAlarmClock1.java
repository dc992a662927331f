/*
 * Client-side proxy for a remote alarm-clock and time service. It describes each remote action's
 * parameters once in the constructor, then lets callers run each action either asynchronously
 * through a begin/end pair or blocking through a sync method. A begin method builds an Invocation
 * from the stored Action, adds arguments in the Action's declared parameter order and submits it
 * through the inherited service. The matching end method later decodes the reply by handle,
 * throwing the recorded ProxyError or reading outputs by index. Each sync method pairs a small
 * SyncProxyAction subclass with begin, waits, reports any error and copies the decoded outputs out
 * of the helper. Six properties are registered with the base proxy, their changes are forwarded
 * under one shared lock to listeners the caller can replace, and dispose tears everything down
 * once.
 */
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;

import org.solnonix.net.controlpoint.ArgumentBool;
import org.solnonix.net.controlpoint.ArgumentInt;
import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.PropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterInt;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
 * Implements only the blocking half of the interface declared below; the begin/end methods and
 * property accessors are public extras. iService, iHandle, addProperty, reportEvent and the
 * property read lock are not declared in this class, so they come from CpProxy.
 */
public class CpProxyXiaomiComAlarmClock1 extends CpProxy implements ICpProxyXiaomiComAlarmClock1
{
    /**
     * One Action per remote operation, built once in the constructor. Begin and end methods fetch
     * parameters and outputs by position on these objects, so every index they use depends on the
     * order parameters are added in the constructor.
     */
    private Action iActionSetFormat;
    private Action iActionGetFormat;
    private Action iActionSetTimeZone;
    private Action iActionGetTimeZone;
    private Action iActionGetTimeZoneAndRule;
    private Action iActionGetTimeZoneRule;
    private Action iActionSetTimeServer;
    private Action iActionGetTimeServer;
    private Action iActionSetTimeNow;
    private Action iActionGetHouseholdTimeAtStamp;
    private Action iActionGetTimeNow;
    private Action iActionCreateAlarm;
    private Action iActionUpdateAlarm;
    private Action iActionDestroyAlarm;
    private Action iActionListAlarms;
    /**
     * Caller-replaceable listener for TimeZone changes. It starts as a plain
     * PropertyChangeListener so reportEvent always has a listener, and it is only read or written
     * while holding iPropertyLock.
     */
    private IPropertyChangeListener iTimeZoneChanged;
    /**
     * TimeZone value held by a PropertyString registered with the base proxy; getPropertyTimeZone
     * reads it under the base read lock.
     */
    private PropertyString iTimeZone;
    private IPropertyChangeListener iTimeServerChanged;
    private PropertyString iTimeServer;
    private IPropertyChangeListener iTimeGenerationChanged;
    /**
     * TimeGeneration is the only unsigned property, so it is a PropertyUint and its getter returns
     * a long.
     */
    private PropertyUint iTimeGeneration;
    private IPropertyChangeListener iAlarmListVersionChanged;
    private PropertyString iAlarmListVersion;
    private IPropertyChangeListener iTimeFormatChanged;
    private PropertyString iTimeFormat;
    private IPropertyChangeListener iDateFormatChanged;
    private PropertyString iDateFormat;

    /**
     * Shared by all six listener setters and all six change handlers, so a listener cannot be
     * swapped while a report for any property is in progress. It is separate from the base read
     * lock that guards property values.
     */
    private Object iPropertyLock;

    /**
     * Builds all fifteen Action descriptions and six properties for one device; the Action objects
     * are kept for the proxy's life and reused by every invocation until dispose destroys them.
     */
    public CpProxyXiaomiComAlarmClock1(CpDevice aDevice)
    {
        // Passes the service domain, the type name and version 1 together with the device to the
        // base proxy.
        super("xiaomi-com", "AlarmClock", 1, aDevice);
        // A single list instance is handed to every string parameter below, and nothing is ever
        // added to it here.
        LinkedList<String> allowedValues = new LinkedList<String>();

        // Parameters are added in wire order: DesiredTimeFormat becomes input 0 and
        // DesiredDateFormat input 1, which is exactly how beginSetFormat fetches them with
        // getInputParameter(0) and getInputParameter(1).
        iActionSetFormat = new Action("SetFormat");
        iActionSetFormat.addInputParameter(new ParameterString("DesiredTimeFormat", allowedValues));
        iActionSetFormat.addInputParameter(new ParameterString("DesiredDateFormat", allowedValues));

        // Output parameters are numbered separately from inputs, starting at 0; endGetFormat reads
        // the time format at 0 and the date format at 1.
        iActionGetFormat = new Action("GetFormat");
        iActionGetFormat.addOutputParameter(new ParameterString("CurrentTimeFormat", allowedValues));
        iActionGetFormat.addOutputParameter(new ParameterString("CurrentDateFormat", allowedValues));

        // The time zone is selected by an int index plus a bool; GetTimeZone declares the same two
        // names and types as outputs.
        iActionSetTimeZone = new Action("SetTimeZone");
        iActionSetTimeZone.addInputParameter(new ParameterInt("TimeZoneIndex"));
        iActionSetTimeZone.addInputParameter(new ParameterBool("AutoAdjustDst"));

        iActionGetTimeZone = new Action("GetTimeZone");
        iActionGetTimeZone.addOutputParameter(new ParameterInt("TimeZoneIndex"));
        iActionGetTimeZone.addOutputParameter(new ParameterBool("AutoAdjustDst"));

        // Same two outputs as GetTimeZone plus a string at output index 2, which
        // endGetTimeZoneAndRule reads with getOutputString.
        iActionGetTimeZoneAndRule = new Action("GetTimeZoneAndRule");
        iActionGetTimeZoneAndRule.addOutputParameter(new ParameterInt("TimeZoneIndex"));
        iActionGetTimeZoneAndRule.addOutputParameter(new ParameterBool("AutoAdjustDst"));
        iActionGetTimeZoneAndRule.addOutputParameter(new ParameterString("CurrentTimeZone", allowedValues));

        // Has one input and one output, and both sit at index 0 because inputs and outputs are
        // counted independently.
        iActionGetTimeZoneRule = new Action("GetTimeZoneRule");
        iActionGetTimeZoneRule.addInputParameter(new ParameterInt("TimeZoneIndex"));
        iActionGetTimeZoneRule.addOutputParameter(new ParameterString("TimeZone", allowedValues));

        // SetTimeServer and GetTimeServer each carry a single string, as input 0 and output 0
        // respectively.
        iActionSetTimeServer = new Action("SetTimeServer");
        iActionSetTimeServer.addInputParameter(new ParameterString("DesiredTimeServer", allowedValues));

        iActionGetTimeServer = new Action("GetTimeServer");
        iActionGetTimeServer.addOutputParameter(new ParameterString("CurrentTimeServer", allowedValues));

        // Both inputs are plain strings; no format for the time or zone is checked anywhere in
        // this class, so whatever the caller passes is sent as is.
        iActionSetTimeNow = new Action("SetTimeNow");
        iActionSetTimeNow.addInputParameter(new ParameterString("DesiredTime", allowedValues));
        iActionSetTimeNow.addInputParameter(new ParameterString("TimeZoneForDesiredTime", allowedValues));

        // One string in and one string out, each at index 0 of its own list.
        iActionGetHouseholdTimeAtStamp = new Action("GetHouseholdTimeAtStamp");
        iActionGetHouseholdTimeAtStamp.addInputParameter(new ParameterString("TimeStamp", allowedValues));
        iActionGetHouseholdTimeAtStamp.addOutputParameter(new ParameterString("HouseholdUTCTime", allowedValues));

        // Four outputs: three strings at indices 0 to 2 and an unsigned value at index 3, which
        // endGetTimeNow must read with getOutputUint rather than a string getter.
        iActionGetTimeNow = new Action("GetTimeNow");
        iActionGetTimeNow.addOutputParameter(new ParameterString("CurrentUTCTime", allowedValues));
        iActionGetTimeNow.addOutputParameter(new ParameterString("CurrentLocalTime", allowedValues));
        iActionGetTimeNow.addOutputParameter(new ParameterString("CurrentTimeZone", allowedValues));
        iActionGetTimeNow.addOutputParameter(new ParameterUint("CurrentTimeGeneration"));

        // Eight inputs of mixed types: Repeat and Volume are unsigned, Enabled is boolean and the
        // rest are strings, so beginCreateAlarm must wrap each index in the matching Argument
        // type. The single unsigned output is returned as the assigned ID.
        iActionCreateAlarm = new Action("CreateAlarm");
        iActionCreateAlarm.addInputParameter(new ParameterString("StartTime", allowedValues));
        iActionCreateAlarm.addInputParameter(new ParameterString("Duration", allowedValues));
        iActionCreateAlarm.addInputParameter(new ParameterUint("Repeat"));
        iActionCreateAlarm.addInputParameter(new ParameterBool("Enabled"));
        iActionCreateAlarm.addInputParameter(new ParameterString("ProgramURI", allowedValues));
        iActionCreateAlarm.addInputParameter(new ParameterString("ProgramMetaData", allowedValues));
        iActionCreateAlarm.addInputParameter(new ParameterString("PlayMode", allowedValues));
        iActionCreateAlarm.addInputParameter(new ParameterUint("Volume"));
        iActionCreateAlarm.addOutputParameter(new ParameterUint("AssignedID"));

        // Same eight inputs as CreateAlarm shifted by one because ID takes index 0, so StartTime
        // is input 1 and Volume input 8. There are no outputs.
        iActionUpdateAlarm = new Action("UpdateAlarm");
        iActionUpdateAlarm.addInputParameter(new ParameterUint("ID"));
        iActionUpdateAlarm.addInputParameter(new ParameterString("StartTime", allowedValues));
        iActionUpdateAlarm.addInputParameter(new ParameterString("Duration", allowedValues));
        iActionUpdateAlarm.addInputParameter(new ParameterUint("Repeat"));
        iActionUpdateAlarm.addInputParameter(new ParameterBool("Enabled"));
        iActionUpdateAlarm.addInputParameter(new ParameterString("ProgramURI", allowedValues));
        iActionUpdateAlarm.addInputParameter(new ParameterString("ProgramMetaData", allowedValues));
        iActionUpdateAlarm.addInputParameter(new ParameterString("PlayMode", allowedValues));
        iActionUpdateAlarm.addInputParameter(new ParameterUint("Volume"));

        // Takes only the unsigned ID at input 0 and declares no outputs, so endDestroyAlarm has
        // nothing to read beyond the error check.
        iActionDestroyAlarm = new Action("DestroyAlarm");
        iActionDestroyAlarm.addInputParameter(new ParameterUint("ID"));

        // Returns the alarm list and its version as two strings at output indices 0 and 1.
        iActionListAlarms = new Action("ListAlarms");
        iActionListAlarms.addOutputParameter(new ParameterString("CurrentAlarmList", allowedValues));
        iActionListAlarms.addOutputParameter(new ParameterString("CurrentAlarmListVersion", allowedValues));

        // Each property gets two listeners: the anonymous one given to the property forwards to a
        // private handler, while the separate field holds whatever the caller registers. This
        // indirection lets a caller replace its listener later without re-creating or
        // re-registering the property.
        iTimeZoneChanged = new PropertyChangeListener();
        iTimeZone = new PropertyString("TimeZone",
            new PropertyChangeListener() {
                public void notifyChange() { timeZonePropertyChanged(); }
            });
        // Every property is registered with addProperty right after creation; all six follow the
        // same create-then-register pattern, and each registered property is destroyed again in
        // dispose.
        addProperty(iTimeZone);
        iTimeServerChanged = new PropertyChangeListener();
        iTimeServer = new PropertyString("TimeServer",
            new PropertyChangeListener() {
                public void notifyChange() { timeServerPropertyChanged(); }
            });
        addProperty(iTimeServer);
        iTimeGenerationChanged = new PropertyChangeListener();
        // Uses PropertyUint because this value is unsigned; its forwarding listener works like the
        // string properties'.
        iTimeGeneration = new PropertyUint("TimeGeneration",
            new PropertyChangeListener() {
                public void notifyChange() { timeGenerationPropertyChanged(); }
            });
        addProperty(iTimeGeneration);
        iAlarmListVersionChanged = new PropertyChangeListener();
        iAlarmListVersion = new PropertyString("AlarmListVersion",
            new PropertyChangeListener() {
                public void notifyChange() { alarmListVersionPropertyChanged(); }
            });
        addProperty(iAlarmListVersion);
        iTimeFormatChanged = new PropertyChangeListener();
        iTimeFormat = new PropertyString("TimeFormat",
            new PropertyChangeListener() {
                public void notifyChange() { timeFormatPropertyChanged(); }
            });
        addProperty(iTimeFormat);
        iDateFormatChanged = new PropertyChangeListener();
        iDateFormat = new PropertyString("DateFormat",
            new PropertyChangeListener() {
                public void notifyChange() { dateFormatPropertyChanged(); }
            });
        addProperty(iDateFormat);

        iPropertyLock = new Object();
    }

    /**
     * Blocking form of SetFormat: the helper's listener is handed to beginSetFormat,
     * waitToComplete blocks until the reply is handled, and reportError runs only after the wait.
     * The helper's completeRequest calls endSetFormat, so an error reply raises ProxyError during
     * completion.
     */
    public void syncSetFormat(String aDesiredTimeFormat, String aDesiredDateFormat)
    {
        SyncSetFormatXiaomiComAlarmClock1 sync = new SyncSetFormatXiaomiComAlarmClock1(this);
        beginSetFormat(aDesiredTimeFormat, aDesiredDateFormat, sync.getListener());
        sync.waitToComplete();

        sync.reportError();
    }

    /**
     * Asynchronous form: obtains an Invocation tied to aListener, adds the two strings at the
     * input indices fixed in the constructor and submits it. It returns without a result; the
     * reply is decoded later by passing its handle to endSetFormat.
     */
    public void beginSetFormat(String aDesiredTimeFormat, String aDesiredDateFormat, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetFormat, aListener);
        // The cast to ParameterString throws ClassCastException if the parameter at this index is
        // ever declared with another type, so argument types here must follow the constructor.
        invocation.addInput(new ArgumentString((ParameterString)iActionSetFormat.getInputParameter(0), aDesiredTimeFormat));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetFormat.getInputParameter(1), aDesiredDateFormat));
        iService.invokeAction(invocation);
    }

    /**
     * SetFormat has no outputs, so decoding a finished invocation only means throwing its
     * ProxyError when Invocation.error reports one for aAsyncHandle.
     */
    public void endSetFormat(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        return;
    }

    /**
     * Same wait-then-report sequence as the set methods; the two strings are read from the helper
     * only after reportError, and a new GetFormat is built from them.
     */
    public GetFormat syncGetFormat()
    {
        SyncGetFormatXiaomiComAlarmClock1 sync = new SyncGetFormatXiaomiComAlarmClock1(this);
        beginGetFormat(sync.getListener());
        sync.waitToComplete();

        sync.reportError();

        return new GetFormat(sync.getCurrentTimeFormat(), sync.getCurrentDateFormat());
    }

    /**
     * Output arguments are constructed without a value, one per declared output and in the same
     * order, so endGetFormat can read them back at indices 0 and 1.
     */
    public void beginGetFormat(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetFormat, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetFormat.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetFormat.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * The error check comes first, so outputs are never read from a failed invocation.
     */
    public GetFormat endGetFormat(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        // Index 0 is the time format and index 1 the date format, matching the order in
        // beginGetFormat; swapping them here would silently swap the two fields of the result.
        String currentTimeFormat = Invocation.getOutputString(aAsyncHandle, 0);
        String currentDateFormat = Invocation.getOutputString(aAsyncHandle, 1);

        return new GetFormat(currentTimeFormat, currentDateFormat);
    }

    /**
     * Blocking form of SetTimeZone; it returns nothing, so the call is complete once reportError
     * returns.
     */
    public void syncSetTimeZone(int aTimeZoneIndex, boolean aAutoAdjustDst)
    {
        SyncSetTimeZoneXiaomiComAlarmClock1 sync = new SyncSetTimeZoneXiaomiComAlarmClock1(this);
        beginSetTimeZone(aTimeZoneIndex, aAutoAdjustDst, sync.getListener());
        sync.waitToComplete();

        sync.reportError();
    }

    /**
     * The int and bool inputs are wrapped in ArgumentInt and ArgumentBool to match the
     * ParameterInt and ParameterBool declared at indices 0 and 1.
     */
    public void beginSetTimeZone(int aTimeZoneIndex, boolean aAutoAdjustDst, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetTimeZone, aListener);
        invocation.addInput(new ArgumentInt((ParameterInt)iActionSetTimeZone.getInputParameter(0), aTimeZoneIndex));
        invocation.addInput(new ArgumentBool((ParameterBool)iActionSetTimeZone.getInputParameter(1), aAutoAdjustDst));
        iService.invokeAction(invocation);
    }

    /**
     * SetTimeZone declares no outputs, so only the error is checked.
     */
    public void endSetTimeZone(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        return;
    }

    /**
     * Copies the index and flag out of the helper after the wait and error report, then builds a
     * GetTimeZone from them.
     */
    public GetTimeZone syncGetTimeZone()
    {
        SyncGetTimeZoneXiaomiComAlarmClock1 sync = new SyncGetTimeZoneXiaomiComAlarmClock1(this);
        beginGetTimeZone(sync.getListener());
        sync.waitToComplete();

        sync.reportError();

        return new GetTimeZone(sync.getTimeZoneIndex(), sync.getAutoAdjustDst());
    }

    /**
     * Declares an int output at 0 and a bool at 1 so the reply values can be read back with
     * type-specific getters.
     */
    public void beginGetTimeZone(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetTimeZone, aListener);
        invocation.addOutput(new ArgumentInt((ParameterInt)iActionGetTimeZone.getOutputParameter(0)));
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionGetTimeZone.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * Throws the recorded ProxyError before touching any output of the invocation.
     */
    public GetTimeZone endGetTimeZone(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        // Each output is read with the getter for its declared type: getOutputInt for index 0 and
        // getOutputBool for index 1.
        int timeZoneIndex = Invocation.getOutputInt(aAsyncHandle, 0);
        boolean autoAdjustDst = Invocation.getOutputBool(aAsyncHandle, 1);

        return new GetTimeZone(timeZoneIndex, autoAdjustDst);
    }

    /**
     * Blocking form returning all three values of GetTimeZoneAndRule in one result object.
     */
    public GetTimeZoneAndRule syncGetTimeZoneAndRule()
    {
        SyncGetTimeZoneAndRuleXiaomiComAlarmClock1 sync = new SyncGetTimeZoneAndRuleXiaomiComAlarmClock1(this);
        beginGetTimeZoneAndRule(sync.getListener());
        sync.waitToComplete();

        sync.reportError();

        return new GetTimeZoneAndRule(sync.getTimeZoneIndex(), sync.getAutoAdjustDst(), sync.getCurrentTimeZone());
    }

    /**
     * Three outputs in the order int, bool, string, mirroring the constructor.
     */
    public void beginGetTimeZoneAndRule(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetTimeZoneAndRule, aListener);
        invocation.addOutput(new ArgumentInt((ParameterInt)iActionGetTimeZoneAndRule.getOutputParameter(0)));
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionGetTimeZoneAndRule.getOutputParameter(1)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTimeZoneAndRule.getOutputParameter(2)));
        iService.invokeAction(invocation);
    }

    /**
     * Same checks as endGetTimeZone, plus the string at output index 2.
     */
    public GetTimeZoneAndRule endGetTimeZoneAndRule(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        int timeZoneIndex = Invocation.getOutputInt(aAsyncHandle, 0);
        boolean autoAdjustDst = Invocation.getOutputBool(aAsyncHandle, 1);
        String currentTimeZone = Invocation.getOutputString(aAsyncHandle, 2);

        return new GetTimeZoneAndRule(timeZoneIndex, autoAdjustDst, currentTimeZone);
    }

    /**
     * The single string result is returned directly instead of being wrapped in a result class.
     */
    public String syncGetTimeZoneRule(int aTimeZoneIndex)
    {
        SyncGetTimeZoneRuleXiaomiComAlarmClock1 sync = new SyncGetTimeZoneRuleXiaomiComAlarmClock1(this);
        beginGetTimeZoneRule(aTimeZoneIndex, sync.getListener());
        sync.waitToComplete();

        sync.reportError();

        return(sync.getTimeZone());
    }

    /**
     * Adds the input at input index 0 and prepares the output at output index 0; the two lists are
     * separate, so the shared index does not clash.
     */
    public void beginGetTimeZoneRule(int aTimeZoneIndex, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetTimeZoneRule, aListener);
        invocation.addInput(new ArgumentInt((ParameterInt)iActionGetTimeZoneRule.getInputParameter(0), aTimeZoneIndex));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTimeZoneRule.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Returns the only output after the error check.
     */
    public String endGetTimeZoneRule(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        return(Invocation.getOutputString(aAsyncHandle, 0));
    }

    /**
     * Blocking form of SetTimeServer with a single string input.
     */
    public void syncSetTimeServer(String aDesiredTimeServer)
    {
        SyncSetTimeServerXiaomiComAlarmClock1 sync = new SyncSetTimeServerXiaomiComAlarmClock1(this);
        beginSetTimeServer(aDesiredTimeServer, sync.getListener());
        sync.waitToComplete();

        sync.reportError();
    }

    /**
     * The server string is sent exactly as passed.
     */
    public void beginSetTimeServer(String aDesiredTimeServer, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetTimeServer, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionSetTimeServer.getInputParameter(0), aDesiredTimeServer));
        iService.invokeAction(invocation);
    }

    /**
     * Only an error check, since SetTimeServer has no outputs.
     */
    public void endSetTimeServer(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        return;
    }

    /**
     * Returns the server string the helper stored from endGetTimeServer.
     */
    public String syncGetTimeServer()
    {
        SyncGetTimeServerXiaomiComAlarmClock1 sync = new SyncGetTimeServerXiaomiComAlarmClock1(this);
        beginGetTimeServer(sync.getListener());
        sync.waitToComplete();

        sync.reportError();

        return (sync.getCurrentTimeServer());
    }

    /**
     * One string output prepared at index 0.
     */
    public void beginGetTimeServer(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetTimeServer, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTimeServer.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Throws before reading, so a failed call never yields an output value.
     */
    public String endGetTimeServer(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Blocking form of SetTimeNow; it sends both strings and returns nothing.
     */
    public void syncSetTimeNow(String aDesiredTime, String aTimeZoneForDesiredTime)
    {
        SyncSetTimeNowXiaomiComAlarmClock1 sync = new SyncSetTimeNowXiaomiComAlarmClock1(this);
        beginSetTimeNow(aDesiredTime, aTimeZoneForDesiredTime, sync.getListener());
        sync.waitToComplete();

        sync.reportError();
    }

    /**
     * The desired time goes to input 0 and its zone to input 1, matching the constructor.
     */
    public void beginSetTimeNow(String aDesiredTime, String aTimeZoneForDesiredTime, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetTimeNow, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionSetTimeNow.getInputParameter(0), aDesiredTime));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetTimeNow.getInputParameter(1), aTimeZoneForDesiredTime));
        iService.invokeAction(invocation);
    }

    /**
     * SetTimeNow has no outputs, so only the error is checked.
     */
    public void endSetTimeNow(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        return;
    }

    /**
     * Returns the single string the helper stored after endGetHouseholdTimeAtStamp succeeded.
     */
    public String syncGetHouseholdTimeAtStamp(String aTimeStamp)
    {
        SyncGetHouseholdTimeAtStampXiaomiComAlarmClock1 sync = new SyncGetHouseholdTimeAtStampXiaomiComAlarmClock1(this);
        beginGetHouseholdTimeAtStamp(aTimeStamp, sync.getListener());
        sync.waitToComplete();

        sync.reportError();

        return sync.getHouseholdUTCTime();
    }

    /**
     * Sends the stamp string as input 0 and prepares one string output at index 0.
     */
    public void beginGetHouseholdTimeAtStamp(String aTimeStamp, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetHouseholdTimeAtStamp, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionGetHouseholdTimeAtStamp.getInputParameter(0), aTimeStamp));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetHouseholdTimeAtStamp.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Error check first, then the one output.
     */
    public String endGetHouseholdTimeAtStamp(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Copies the four values out of the helper after the wait and error report and builds a
     * GetTimeNow from them.
     */
    public GetTimeNow syncGetTimeNow()
    {
        SyncGetTimeNowXiaomiComAlarmClock1 sync = new SyncGetTimeNowXiaomiComAlarmClock1(this);
        beginGetTimeNow(sync.getListener());
        sync.waitToComplete();

        sync.reportError();

        return new GetTimeNow(sync.getCurrentUTCTime(), sync.getCurrentLocalTime(), sync.getCurrentTimeZone(), sync.getCurrentTimeGeneration());
    }

    /**
     * Prepares three string outputs and one unsigned output, in the order the constructor declared
     * them.
     */
    public void beginGetTimeNow(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetTimeNow, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTimeNow.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTimeNow.getOutputParameter(1)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTimeNow.getOutputParameter(2)));
        // The fourth output is an ArgumentUint because index 3 was declared as a ParameterUint.
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionGetTimeNow.getOutputParameter(3)));
        iService.invokeAction(invocation);
    }

    /**
     * Throws the recorded error before any output is read.
     */
    public GetTimeNow endGetTimeNow(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        String currentUTCTime = Invocation.getOutputString(aAsyncHandle, 0);
        String currentLocalTime = Invocation.getOutputString(aAsyncHandle, 1);
        String currentTimeZone = Invocation.getOutputString(aAsyncHandle, 2);
        // The unsigned output is read into a long, because Java has no unsigned int type.
        long currentTimeGeneration = Invocation.getOutputUint(aAsyncHandle, 3);

        return new GetTimeNow(currentUTCTime, currentLocalTime, currentTimeZone, currentTimeGeneration);
    }

    /**
     * Blocking form of CreateAlarm that returns the unsigned ID produced by endCreateAlarm as a
     * long.
     */
    public long syncCreateAlarm(String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume)
    {
        SyncCreateAlarmXiaomiComAlarmClock1 sync = new SyncCreateAlarmXiaomiComAlarmClock1(this);
        beginCreateAlarm(aStartTime, aDuration, aRepeat, aEnabled, aProgramURI, aProgramMetaData, aPlayMode, aVolume, sync.getListener());
        sync.waitToComplete();

        sync.reportError();

        return sync.getAssignedID();
    }

    /**
     * Adds all eight inputs in declaration order plus the single ID output, then submits.
     */
    public void beginCreateAlarm(String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionCreateAlarm, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionCreateAlarm.getInputParameter(0), aStartTime));
        invocation.addInput(new ArgumentString((ParameterString)iActionCreateAlarm.getInputParameter(1), aDuration));
        // Repeat and, further down, Volume are longs wrapped as ArgumentUint to match their
        // unsigned parameter declarations.
        invocation.addInput(new ArgumentUint((ParameterUint)iActionCreateAlarm.getInputParameter(2), aRepeat));
        invocation.addInput(new ArgumentBool((ParameterBool)iActionCreateAlarm.getInputParameter(3), aEnabled));
        invocation.addInput(new ArgumentString((ParameterString)iActionCreateAlarm.getInputParameter(4), aProgramURI));
        invocation.addInput(new ArgumentString((ParameterString)iActionCreateAlarm.getInputParameter(5), aProgramMetaData));
        invocation.addInput(new ArgumentString((ParameterString)iActionCreateAlarm.getInputParameter(6), aPlayMode));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionCreateAlarm.getInputParameter(7), aVolume));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionCreateAlarm.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Returns output 0, the assigned ID, after the error check.
     */
    public long endCreateAlarm(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Blocking form of UpdateAlarm; it returns nothing, so success is signalled only by
     * reportError not raising an error.
     */
    public void syncUpdateAlarm(long aID, String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume)
    {
        SyncUpdateAlarmXiaomiComAlarmClock1 sync = new SyncUpdateAlarmXiaomiComAlarmClock1(this);
        beginUpdateAlarm(aID, aStartTime, aDuration, aRepeat, aEnabled, aProgramURI, aProgramMetaData, aPlayMode, aVolume, sync.getListener());
        sync.waitToComplete();

        sync.reportError();
    }

    /**
     * The ID goes first at input index 0, which shifts every other input one place compared with
     * beginCreateAlarm.
     */
    public void beginUpdateAlarm(long aID, String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionUpdateAlarm, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionUpdateAlarm.getInputParameter(0), aID));
        invocation.addInput(new ArgumentString((ParameterString)iActionUpdateAlarm.getInputParameter(1), aStartTime));
        invocation.addInput(new ArgumentString((ParameterString)iActionUpdateAlarm.getInputParameter(2), aDuration));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionUpdateAlarm.getInputParameter(3), aRepeat));
        invocation.addInput(new ArgumentBool((ParameterBool)iActionUpdateAlarm.getInputParameter(4), aEnabled));
        invocation.addInput(new ArgumentString((ParameterString)iActionUpdateAlarm.getInputParameter(5), aProgramURI));
        invocation.addInput(new ArgumentString((ParameterString)iActionUpdateAlarm.getInputParameter(6), aProgramMetaData));
        invocation.addInput(new ArgumentString((ParameterString)iActionUpdateAlarm.getInputParameter(7), aPlayMode));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionUpdateAlarm.getInputParameter(8), aVolume));
        iService.invokeAction(invocation);
    }

    /**
     * UpdateAlarm declares no outputs, so only the error is checked.
     */
    public void endUpdateAlarm(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        return;
    }

    /**
     * Blocking form of DestroyAlarm.
     */
    public void syncDestroyAlarm(long aID)
    {
        SyncDestroyAlarmXiaomiComAlarmClock1 sync = new SyncDestroyAlarmXiaomiComAlarmClock1(this);
        beginDestroyAlarm(aID, sync.getListener());
        sync.waitToComplete();

        sync.reportError();
    }

    /**
     * Sends the ID as the single unsigned input.
     */
    public void beginDestroyAlarm(long aID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionDestroyAlarm, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionDestroyAlarm.getInputParameter(0), aID));
        iService.invokeAction(invocation);
    }

    /**
     * Error check only, since there are no outputs.
     */
    public void endDestroyAlarm(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        return;
    }

    /**
     * Returns both strings the helper stored, wrapped in a new ListAlarms.
     */
    public ListAlarms syncListAlarms()
    {
        SyncListAlarmsXiaomiComAlarmClock1 sync = new SyncListAlarmsXiaomiComAlarmClock1(this);
        beginListAlarms(sync.getListener());
        sync.waitToComplete();

        sync.reportError();

        return new ListAlarms(sync.getCurrentAlarmList(), sync.getCurrentAlarmListVersion());
    }

    /**
     * Two string outputs, list at 0 and version at 1.
     */
    public void beginListAlarms(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionListAlarms, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionListAlarms.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionListAlarms.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * The error check comes before reading either string.
     */
    public ListAlarms endListAlarms(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null) {
            throw error;
        }

        String currentAlarmList = Invocation.getOutputString(aAsyncHandle, 0);
        String currentAlarmListVersion = Invocation.getOutputString(aAsyncHandle, 1);

        return new ListAlarms(currentAlarmList, currentAlarmListVersion);
    }

    /**
     * Replaces the TimeZone listener under iPropertyLock, so the swap cannot happen while
     * timeZonePropertyChanged is reporting; the previous listener is simply dropped.
     */
    public void setPropertyTimeZoneChanged(IPropertyChangeListener aTimeZoneChanged)
    {
        synchronized (iPropertyLock)
        {
            iTimeZoneChanged = aTimeZoneChanged;
        }
    }

    /**
     * Reached through the anonymous listener given to iTimeZone. It reports to whichever listener
     * is current and holds the shared lock for the whole reportEvent call, so a slow listener also
     * delays the setters and reports of the other five properties.
     */
    private void timeZonePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTimeZoneChanged);
        }
    }

    /**
     * Same lock-guarded replacement as for the TimeZone listener.
     */
    public void setPropertyTimeServerChanged(IPropertyChangeListener aTimeServerChanged)
    {
        synchronized (iPropertyLock)
        {
            iTimeServerChanged = aTimeServerChanged;
        }
    }

    /**
     * Reports a TimeServer change to the current listener while holding the shared lock.
     */
    private void timeServerPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTimeServerChanged);
        }
    }

    /**
     * Swaps the TimeGeneration listener under the shared lock.
     */
    public void setPropertyTimeGenerationChanged(IPropertyChangeListener aTimeGenerationChanged)
    {
        synchronized (iPropertyLock)
        {
            iTimeGenerationChanged = aTimeGenerationChanged;
        }
    }

    /**
     * Forwards a TimeGeneration change to the current listener under the shared lock.
     */
    private void timeGenerationPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTimeGenerationChanged);
        }
    }

    /**
     * Swaps the AlarmListVersion listener under the shared lock.
     */
    public void setPropertyAlarmListVersionChanged(IPropertyChangeListener aAlarmListVersionChanged)
    {
        synchronized (iPropertyLock)
        {
            iAlarmListVersionChanged = aAlarmListVersionChanged;
        }
    }

    /**
     * Reports an AlarmListVersion change to the current listener while holding the lock.
     */
    private void alarmListVersionPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iAlarmListVersionChanged);
        }
    }

    /**
     * Swaps the TimeFormat listener under the shared lock.
     */
    public void setPropertyTimeFormatChanged(IPropertyChangeListener aTimeFormatChanged)
    {
        synchronized (iPropertyLock)
        {
            iTimeFormatChanged = aTimeFormatChanged;
        }
    }

    /**
     * Forwards a TimeFormat change under the shared lock.
     */
    private void timeFormatPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTimeFormatChanged);
        }
    }

    /**
     * Swaps the DateFormat listener under the shared lock.
     */
    public void setPropertyDateFormatChanged(IPropertyChangeListener aDateFormatChanged)
    {
        synchronized (iPropertyLock)
        {
            iDateFormatChanged = aDateFormatChanged;
        }
    }

    /**
     * Reports a DateFormat change to the current listener while holding the lock.
     */
    private void dateFormatPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iDateFormatChanged);
        }
    }

    /**
     * Reads the value between propertyReadLock and propertyReadUnlock and returns it after
     * unlocking, so the caller never holds the base read lock.
     */
    public String getPropertyTimeZone()
    {
        propertyReadLock();
        String val = iTimeZone.getValue();
        propertyReadUnlock();
        return val;
    }

    public String getPropertyTimeServer()
    {
        propertyReadLock();
        String val = iTimeServer.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Same locked read as the string getters; the unsigned value is returned as a long.
     */
    public long getPropertyTimeGeneration()
    {
        propertyReadLock();
        long val = iTimeGeneration.getValue();
        propertyReadUnlock();
        return val;
    }

    public String getPropertyAlarmListVersion()
    {
        propertyReadLock();
        String val = iAlarmListVersion.getValue();
        propertyReadUnlock();
        return val;
    }

    public String getPropertyTimeFormat()
    {
        propertyReadLock();
        String val = iTimeFormat.getValue();
        propertyReadUnlock();
        return val;
    }

    public String getPropertyDateFormat()
    {
        propertyReadLock();
        String val = iDateFormat.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Releases the proxy and everything built in the constructor, serialised on this object so
     * concurrent calls run one after another.
     */
    public void dispose()
    {
        synchronized (this)
        {
            // A handle of 0 marks the proxy as already disposed, so a second call returns at once
            // instead of destroying the same objects twice.
            if (iHandle == 0)
                return;
            // The base proxy is disposed and the handle cleared before any Action or property is
            // destroyed.
            disposeProxy();
            iHandle = 0;

            // All fifteen Actions and all six properties are destroyed here; any Action or
            // property added to the constructor needs a matching destroy call in this list.
            iActionSetFormat.destroy();
            iActionGetFormat.destroy();
            iActionSetTimeZone.destroy();
            iActionGetTimeZone.destroy();
            iActionGetTimeZoneAndRule.destroy();
            iActionGetTimeZoneRule.destroy();
            iActionSetTimeServer.destroy();
            iActionGetTimeServer.destroy();
            iActionSetTimeNow.destroy();
            iActionGetHouseholdTimeAtStamp.destroy();
            iActionGetTimeNow.destroy();
            iActionCreateAlarm.destroy();
            iActionUpdateAlarm.destroy();
            iActionDestroyAlarm.destroy();
            iActionListAlarms.destroy();
            iTimeZone.destroy();
            iTimeServer.destroy();
            iTimeGeneration.destroy();
            iAlarmListVersion.destroy();
            iTimeFormat.destroy();
            iDateFormat.destroy();
        }
    }

    /**
     * Result holder for ListAlarms. Both strings are set once in the constructor and only read
     * afterwards; as a non-static inner class, each instance is created from a proxy instance.
     */
    public class ListAlarms
    {
        private String iCurrentAlarmList;
        private String iCurrentAlarmListVersion;
        public ListAlarms(String aCurrentAlarmList, String aCurrentAlarmListVersion)
        {
            iCurrentAlarmList = aCurrentAlarmList;
            iCurrentAlarmListVersion = aCurrentAlarmListVersion;
        }
        public String getCurrentAlarmList()
        {
            return iCurrentAlarmList;
        }
        public String getCurrentAlarmListVersion()
        {
            return iCurrentAlarmListVersion;
        }
    }

    /**
     * Result holder for GetTimeNow, filled once from the four decoded outputs.
     */
    public class GetTimeNow
    {
        private String iCurrentUTCTime;
        private String iCurrentLocalTime;
        private String iCurrentTimeZone;
        /**
         * Holds the unsigned output as a long.
         */
        private long iCurrentTimeGeneration;
        public GetTimeNow(String aCurrentUTCTime, String aCurrentLocalTime, String aCurrentTimeZone, long aCurrentTimeGeneration)
        {
            iCurrentUTCTime = aCurrentUTCTime;
            iCurrentLocalTime = aCurrentLocalTime;
            iCurrentTimeZone = aCurrentTimeZone;
            iCurrentTimeGeneration = aCurrentTimeGeneration;
        }
        public String getCurrentUTCTime()
        {
            return iCurrentUTCTime;
        }
        public String getCurrentLocalTime()
        {
            return iCurrentLocalTime;
        }
        public String getCurrentTimeZone()
        {
            return iCurrentTimeZone;
        }
        public long getCurrentTimeGeneration()
        {
            return iCurrentTimeGeneration;
        }
    }

    /**
     * Result holder for GetTimeZoneAndRule: the index and flag shared with GetTimeZone plus the
     * extra string.
     */
    public class GetTimeZoneAndRule
    {
        private int iTimeZoneIndex;
        private boolean iAutoAdjustDst;
        private String iCurrentTimeZone;
        public GetTimeZoneAndRule(int aTimeZoneIndex, boolean aAutoAdjustDst, String aCurrentTimeZone)
        {
            iTimeZoneIndex = aTimeZoneIndex;
            iAutoAdjustDst = aAutoAdjustDst;
            iCurrentTimeZone = aCurrentTimeZone;
        }
        public int getTimeZoneIndex()
        {
            return iTimeZoneIndex;
        }
        public boolean getAutoAdjustDst()
        {
            return iAutoAdjustDst;
        }
        public String getCurrentTimeZone()
        {
            return iCurrentTimeZone;
        }
    }

    /**
     * Result holder for the two GetTimeZone outputs, set only in the constructor.
     */
    public class GetTimeZone
    {
        private int iTimeZoneIndex;
        private boolean iAutoAdjustDst;
        public GetTimeZone(int aTimeZoneIndex, boolean aAutoAdjustDst)
        {
            iTimeZoneIndex = aTimeZoneIndex;
            iAutoAdjustDst = aAutoAdjustDst;
        }
        public int getTimeZoneIndex()
        {
            return iTimeZoneIndex;
        }
        public boolean getAutoAdjustDst()
        {
            return iAutoAdjustDst;
        }
    }

    /**
     * Result holder for GetFormat; the time format and date format are kept in the same order as
     * the action's outputs.
     */
    public class GetFormat
    {
        private String iCurrentTimeFormat;
        private String iCurrentDateFormat;
        public GetFormat(String aCurrentTimeFormat, String aCurrentDateFormat)
        {
            iCurrentTimeFormat = aCurrentTimeFormat;
            iCurrentDateFormat = aCurrentDateFormat;
        }
        public String getCurrentTimeFormat()
        {
            return iCurrentTimeFormat;
        }
        public String getCurrentDateFormat()
        {
            return iCurrentDateFormat;
        }
    }

}

/**
 * Lists only the blocking operations and dispose; the begin/end pairs and the property accessors
 * are reachable only through the concrete class.
 */
interface ICpProxyXiaomiComAlarmClock1
{
    void syncSetFormat(String aDesiredTimeFormat, String aDesiredDateFormat);
    CpProxyXiaomiComAlarmClock1.GetFormat syncGetFormat();
    void syncSetTimeZone(int aTimeZoneIndex, boolean aAutoAdjustDst);
    CpProxyXiaomiComAlarmClock1.GetTimeZone syncGetTimeZone();
    CpProxyXiaomiComAlarmClock1.GetTimeZoneAndRule syncGetTimeZoneAndRule();
    String syncGetTimeZoneRule(int aTimeZoneIndex);
    void syncSetTimeServer(String aDesiredTimeServer);
    String syncGetTimeServer();
    void syncSetTimeNow(String aDesiredTime, String aTimeZoneForDesiredTime);
    String syncGetHouseholdTimeAtStamp(String aTimeStamp);
    CpProxyXiaomiComAlarmClock1.GetTimeNow syncGetTimeNow();
    long syncCreateAlarm(String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume);
    void syncUpdateAlarm(long aID, String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume);
    void syncDestroyAlarm(long aID);
    CpProxyXiaomiComAlarmClock1.ListAlarms syncListAlarms();
    void dispose();
}

/**
 * Helper behind syncSetFormat: completeRequest is the hook that decodes the finished invocation,
 * and it forwards the handle to endSetFormat so an error reply raises ProxyError there.
 */
class SyncSetFormatXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;

    public SyncSetFormatXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetFormat(aAsyncHandle);
    }
}

/**
 * Holds the two decoded strings between completeRequest and the getters that syncGetFormat calls.
 */
class SyncGetFormatXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;
    private String iCurrentTimeFormat;
    private String iCurrentDateFormat;

    public SyncGetFormatXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    public String getCurrentTimeFormat() { return iCurrentTimeFormat; }
    public String getCurrentDateFormat() { return iCurrentDateFormat; }
    /**
     * If endGetFormat throws, neither assignment runs, so both fields stay null.
     */
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComAlarmClock1.GetFormat result = iService.endGetFormat(aAsyncHandle);
        iCurrentTimeFormat = result.getCurrentTimeFormat();
        iCurrentDateFormat = result.getCurrentDateFormat();
    }
}

/**
 * Helper behind syncSetTimeZone; it has no outputs to store and only forwards the handle to
 * endSetTimeZone.
 */
class SyncSetTimeZoneXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;

    public SyncSetTimeZoneXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetTimeZone(aAsyncHandle);
    }
}

/**
 * Holds the index and flag decoded by endGetTimeZone; they keep the Java defaults 0 and false
 * until a successful completion assigns them.
 */
class SyncGetTimeZoneXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;
    private int iTimeZoneIndex;
    private boolean iAutoAdjustDst;

    public SyncGetTimeZoneXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    public int getTimeZoneIndex() { return iTimeZoneIndex; }
    public boolean getAutoAdjustDst() { return iAutoAdjustDst; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComAlarmClock1.GetTimeZone result = iService.endGetTimeZone(aAsyncHandle);
        iTimeZoneIndex = result.getTimeZoneIndex();
        iAutoAdjustDst = result.getAutoAdjustDst();
    }
}

/**
 * Same as the GetTimeZone helper plus the extra string, which stays null until completion
 * succeeds.
 */
class SyncGetTimeZoneAndRuleXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;
    private int iTimeZoneIndex;
    private boolean iAutoAdjustDst;
    private String iCurrentTimeZone;

    public SyncGetTimeZoneAndRuleXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    public int getTimeZoneIndex() { return iTimeZoneIndex; }
    public boolean getAutoAdjustDst() { return iAutoAdjustDst; }
    public String getCurrentTimeZone() { return iCurrentTimeZone; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComAlarmClock1.GetTimeZoneAndRule result = iService.endGetTimeZoneAndRule(aAsyncHandle);
        iTimeZoneIndex = result.getTimeZoneIndex();
        iAutoAdjustDst = result.getAutoAdjustDst();
        iCurrentTimeZone = result.getCurrentTimeZone();
    }
}

/**
 * Stores the single string returned by endGetTimeZoneRule.
 */
class SyncGetTimeZoneRuleXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;
    private String iTimeZone;

    public SyncGetTimeZoneRuleXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    public String getTimeZone() { return iTimeZone; }
    protected void completeRequest(long aAsyncHandle)
    {
        iTimeZone = iService.endGetTimeZoneRule(aAsyncHandle);
    }
}

/**
 * Helper behind syncSetTimeServer; completion only runs the error check in endSetTimeServer.
 */
class SyncSetTimeServerXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;

    public SyncSetTimeServerXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetTimeServer(aAsyncHandle);
    }
}

/**
 * Stores the server string from endGetTimeServer for syncGetTimeServer to return.
 */
class SyncGetTimeServerXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;
    private String iCurrentTimeServer;

    public SyncGetTimeServerXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    public String getCurrentTimeServer() { return iCurrentTimeServer; }
    protected void completeRequest(long aAsyncHandle)
    {
        iCurrentTimeServer = iService.endGetTimeServer(aAsyncHandle);
    }
}

/**
 * Helper behind syncSetTimeNow; completion only runs the error check in endSetTimeNow.
 */
class SyncSetTimeNowXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;

    public SyncSetTimeNowXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetTimeNow(aAsyncHandle);
    }
}

/**
 * Stores the single output string from endGetHouseholdTimeAtStamp.
 */
class SyncGetHouseholdTimeAtStampXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;
    private String iHouseholdUTCTime;

    public SyncGetHouseholdTimeAtStampXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    public String getHouseholdUTCTime() { return iHouseholdUTCTime; }
    protected void completeRequest(long aAsyncHandle)
    {
        iHouseholdUTCTime = iService.endGetHouseholdTimeAtStamp(aAsyncHandle);
    }
}

/**
 * Holds the four GetTimeNow outputs; the unsigned one is a long that stays 0 until completion
 * succeeds.
 */
class SyncGetTimeNowXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;
    private String iCurrentUTCTime;
    private String iCurrentLocalTime;
    private String iCurrentTimeZone;
    private long iCurrentTimeGeneration;

    public SyncGetTimeNowXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    public String getCurrentUTCTime() { return iCurrentUTCTime; }
    public String getCurrentLocalTime() { return iCurrentLocalTime; }
    public String getCurrentTimeZone() { return iCurrentTimeZone; }
    public long getCurrentTimeGeneration() { return iCurrentTimeGeneration; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComAlarmClock1.GetTimeNow result = iService.endGetTimeNow(aAsyncHandle);
        iCurrentUTCTime = result.getCurrentUTCTime();
        iCurrentLocalTime = result.getCurrentLocalTime();
        iCurrentTimeZone = result.getCurrentTimeZone();
        iCurrentTimeGeneration = result.getCurrentTimeGeneration();
    }
}

/**
 * Stores the ID returned by endCreateAlarm; it stays 0 if the invocation failed and the end method
 * threw.
 */
class SyncCreateAlarmXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;
    private long iAssignedID;

    public SyncCreateAlarmXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    public long getAssignedID() { return iAssignedID; }
    protected void completeRequest(long aAsyncHandle)
    {
        iAssignedID = iService.endCreateAlarm(aAsyncHandle);
    }
}

/**
 * Helper behind syncUpdateAlarm; completion only runs the error check.
 */
class SyncUpdateAlarmXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;

    public SyncUpdateAlarmXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endUpdateAlarm(aAsyncHandle);
    }
}

/**
 * Helper behind syncDestroyAlarm; completion only runs the error check.
 */
class SyncDestroyAlarmXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;

    public SyncDestroyAlarmXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endDestroyAlarm(aAsyncHandle);
    }
}

/**
 * Holds the alarm list and version strings copied from the ListAlarms result that endListAlarms
 * returns.
 */
class SyncListAlarmsXiaomiComAlarmClock1 extends SyncProxyAction
{
    private CpProxyXiaomiComAlarmClock1 iService;
    private String iCurrentAlarmList;
    private String iCurrentAlarmListVersion;

    public SyncListAlarmsXiaomiComAlarmClock1(CpProxyXiaomiComAlarmClock1 aProxy)
    {
        iService = aProxy;
    }
    public String getCurrentAlarmList() { return iCurrentAlarmList; }
    public String getCurrentAlarmListVersion() { return iCurrentAlarmListVersion; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComAlarmClock1.ListAlarms result = iService.endListAlarms(aAsyncHandle);
        iCurrentAlarmList = result.getCurrentAlarmList();
        iCurrentAlarmListVersion = result.getCurrentAlarmListVersion();
    }
}
