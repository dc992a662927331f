package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterInt;
import org.solnonix.net.core.ParameterRelated;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.core.TraceAction;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;
import org.solnonix.net.device.PropertyUpdateError;

/**
 * dv provider for the xiaomi.com:AlarmClock:1 service
 */
public class DvProviderXiaomiComAlarmClock1 extends DvProvider implements IDvProviderXiaomiComAlarmClock1
{
	/**
	 * Each property field stays null until its enableProperty method runs. The getters, the
	 * setters and every action that relates to the property depend on that call having happened.
	 */
	private PropertyString iPropertyTimeZone;
	private PropertyString iPropertyTimeServer;
	private PropertyUint iPropertyTimeGeneration;
	private PropertyString iPropertyAlarmListVersion;
	private PropertyString iPropertyTimeFormat;
	private PropertyString iPropertyDateFormat;
	/**
	 * The delegate fields keep each listener reachable from this provider after enableAction
	 * returns. Each field is assigned only by its own enableAction method.
	 */
	private IDvInvocationListener iDelegateSetFormat;
	private IDvInvocationListener iDelegateGetFormat;
	private IDvInvocationListener iDelegateSetTimeZone;
	private IDvInvocationListener iDelegateGetTimeZone;
	private IDvInvocationListener iDelegateGetTimeZoneAndRule;
	private IDvInvocationListener iDelegateGetTimeZoneRule;
	private IDvInvocationListener iDelegateSetTimeServer;
	private IDvInvocationListener iDelegateGetTimeServer;
	private IDvInvocationListener iDelegateSetTimeNow;
	private IDvInvocationListener iDelegateGetHouseholdTimeAtStamp;
	private IDvInvocationListener iDelegateGetTimeNow;
	private IDvInvocationListener iDelegateCreateAlarm;
	private IDvInvocationListener iDelegateUpdateAlarm;
	private IDvInvocationListener iDelegateDestroyAlarm;
	private IDvInvocationListener iDelegateListAlarms;

	/**
	 * Constructor.
	 * Note that constructor isn't public.
	 * Clients wanting to create an instance of this class should instantiate one of the following:
	 * 
	 * 	DvProviderXiaomiComAlarmClock1
	 *
	 * @param aDevice	device which owns this provider
	 */
	protected DvProviderXiaomiComAlarmClock1(DvDevice aDevice)
	{
		// The three values name the service's domain, type and version, matching
		// xiaomi.com:AlarmClock:1 in the class comment.
		super(aDevice, "xiaomi.com", "AlarmClock", 1);
	}

	/**
	 * Enable the TimeZone property.
	 */
	public void enablePropertyTimeZone()
	{
		List<String> allowedValues = new LinkedList<String>();
		iPropertyTimeZone = new PropertyString(new ParameterString("TimeZone", allowedValues));
		// This registers the property with the service. Run it before any enableAction method that
		// relates to this property.
		addProperty(iPropertyTimeZone);
	}

	/**
	 * Enable the TimeServer property.
	 */
	public void enablePropertyTimeServer()
	{
		List<String> allowedValues = new LinkedList<String>();
		iPropertyTimeServer = new PropertyString(new ParameterString("TimeServer", allowedValues));
		addProperty(iPropertyTimeServer);
	}

	/**
	 * Enable the TimeGeneration property.
	 */
	public void enablePropertyTimeGeneration()
	{
		// TimeGeneration is the only unsigned property; it is carried as long throughout.
		iPropertyTimeGeneration = new PropertyUint(new ParameterUint("TimeGeneration"));
		addProperty(iPropertyTimeGeneration);
	}

	/**
	 * Enable the AlarmListVersion property.
	 */
	public void enablePropertyAlarmListVersion()
	{
		List<String> allowedValues = new LinkedList<String>();
		iPropertyAlarmListVersion = new PropertyString(new ParameterString("AlarmListVersion", allowedValues));
		addProperty(iPropertyAlarmListVersion);
	}

	/**
	 * Enable the TimeFormat property.
	 */
	public void enablePropertyTimeFormat()
	{
		List<String> allowedValues = new LinkedList<String>();
		iPropertyTimeFormat = new PropertyString(new ParameterString("TimeFormat", allowedValues));
		addProperty(iPropertyTimeFormat);
	}

	/**
	 * Enable the DateFormat property.
	 */
	public void enablePropertyDateFormat()
	{
		List<String> allowedValues = new LinkedList<String>();
		iPropertyDateFormat = new PropertyString(new ParameterString("DateFormat", allowedValues));
		addProperty(iPropertyDateFormat);
	}

	/**
	 * Set the value of the TimeZone property
	 *
	 * @param aValue	new value for the property
	 * @return	true if the value has been updated; false if aValue was the same as the previous value
	 */
	public boolean setPropertyTimeZone(String aValue)
	{
		// Valid only after enablePropertyTimeZone; before that the field handed to
		// setPropertyString is null.
		return setPropertyString(iPropertyTimeZone, aValue);
	}

	/**
	 * Get a copy of the value of the TimeZone property
	 *
	 * @return	value of the property
	 */
	public String getPropertyTimeZone()
	{
		// Throws NullPointerException until enablePropertyTimeZone has run, because the field is
		// assigned only there.
		return iPropertyTimeZone.getValue();
	}

	/**
	 * Set the value of the TimeServer property
	 *
	 * @param aValue	new value for the property
	 * @return	true if the value has been updated; false if aValue was the same as the previous value
	 */
	public boolean setPropertyTimeServer(String aValue)
	{
		return setPropertyString(iPropertyTimeServer, aValue);
	}

	/**
	 * Get a copy of the value of the TimeServer property
	 *
	 * @return	value of the property
	 */
	public String getPropertyTimeServer()
	{
		// Same rule: enablePropertyTimeServer must have run, or this dereferences null.
		return iPropertyTimeServer.getValue();
	}

	/**
	 * Set the value of the TimeGeneration property
	 *
	 * @param aValue	new value for the property
	 * @return	true if the value has been updated; false if aValue was the same as the previous value
	 */
	public boolean setPropertyTimeGeneration(long aValue)
	{
		// Takes long so the unsigned range fits; negative values lie outside that range.
		// enablePropertyTimeGeneration must have run first.
		return setPropertyUint(iPropertyTimeGeneration, aValue);
	}

	/**
	 * Get a copy of the value of the TimeGeneration property
	 *
	 * @return	value of the property
	 */
	public long getPropertyTimeGeneration()
	{
		// Returns long, because Java has no unsigned int and the property is unsigned.
		return iPropertyTimeGeneration.getValue();
	}

	/**
	 * Set the value of the AlarmListVersion property
	 *
	 * @param aValue	new value for the property
	 * @return	true if the value has been updated; false if aValue was the same as the previous value
	 */
	public boolean setPropertyAlarmListVersion(String aValue)
	{
		return setPropertyString(iPropertyAlarmListVersion, aValue);
	}

	/**
	 * Get a copy of the value of the AlarmListVersion property
	 *
	 * @return	value of the property
	 */
	public String getPropertyAlarmListVersion()
	{
		// Requires enablePropertyAlarmListVersion first, like the other getters.
		return iPropertyAlarmListVersion.getValue();
	}

	/**
	 * Set the value of the TimeFormat property
	 *
	 * @param aValue	new value for the property
	 * @return	true if the value has been updated; false if aValue was the same as the previous value
	 */
	public boolean setPropertyTimeFormat(String aValue)
	{
		return setPropertyString(iPropertyTimeFormat, aValue);
	}

	/**
	 * Get a copy of the value of the TimeFormat property
	 *
	 * @return	value of the property
	 */
	public String getPropertyTimeFormat()
	{
		// Requires enablePropertyTimeFormat first.
		return iPropertyTimeFormat.getValue();
	}

	/**
	 * Set the value of the DateFormat property
	 *
	 * @param aValue	new value for the property
	 * @return	true if the value has been updated; false if aValue was the same as the previous value
	 */
	public boolean setPropertyDateFormat(String aValue)
	{
		return setPropertyString(iPropertyDateFormat, aValue);
	}

	/**
	 * Get a copy of the value of the DateFormat property
	 *
	 * @return	value of the property
	 */
	public String getPropertyDateFormat()
	{
		// Requires enablePropertyDateFormat first.
		return iPropertyDateFormat.getValue();
	}

	/**
	 * Signal that the action SetFormat is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * SetFormat must be overridden if this is called.
	 */
	protected void enableActionSetFormat()
	{
		Action action = new Action("SetFormat");
		// ParameterRelated is given iPropertyTimeFormat as it is now. The field stays null until
		// enablePropertyTimeFormat runs, so enable the TimeFormat and DateFormat properties before
		// this action.
		action.addInputParameter(new ParameterRelated("DesiredTimeFormat", iPropertyTimeFormat));
		action.addInputParameter(new ParameterRelated("DesiredDateFormat", iPropertyDateFormat));
		iDelegateSetFormat = new DoSetFormat();
		enableAction(action, iDelegateSetFormat);
	}

	/**
	 * Signal that the action GetFormat is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * GetFormat must be overridden if this is called.
	 */
	protected void enableActionGetFormat()
	{
		Action action = new Action("GetFormat");
		// Same ordering rule as SetFormat: both format properties must already be enabled, or null
		// fields are passed here.
		action.addOutputParameter(new ParameterRelated("CurrentTimeFormat", iPropertyTimeFormat));
		action.addOutputParameter(new ParameterRelated("CurrentDateFormat", iPropertyDateFormat));
		iDelegateGetFormat = new DoGetFormat();
		enableAction(action, iDelegateGetFormat);
	}

	/**
	 * Signal that the action SetTimeZone is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * SetTimeZone must be overridden if this is called.
	 */
	protected void enableActionSetTimeZone()
	{
		Action action = new Action("SetTimeZone");
		// TimeZoneIndex is a signed int, unlike the unsigned alarm fields, so negative indices can
		// be sent and read.
		action.addInputParameter(new ParameterInt("TimeZoneIndex"));
		action.addInputParameter(new ParameterBool("AutoAdjustDst"));
		iDelegateSetTimeZone = new DoSetTimeZone();
		enableAction(action, iDelegateSetTimeZone);
	}

	/**
	 * Signal that the action GetTimeZone is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * GetTimeZone must be overridden if this is called.
	 */
	protected void enableActionGetTimeZone()
	{
		Action action = new Action("GetTimeZone");
		action.addOutputParameter(new ParameterInt("TimeZoneIndex"));
		action.addOutputParameter(new ParameterBool("AutoAdjustDst"));
		iDelegateGetTimeZone = new DoGetTimeZone();
		enableAction(action, iDelegateGetTimeZone);
	}

	/**
	 * Signal that the action GetTimeZoneAndRule is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * GetTimeZoneAndRule must be overridden if this is called.
	 */
	protected void enableActionGetTimeZoneAndRule()
	{
		Action action = new Action("GetTimeZoneAndRule");
		action.addOutputParameter(new ParameterInt("TimeZoneIndex"));
		action.addOutputParameter(new ParameterBool("AutoAdjustDst"));
		// CurrentTimeZone relates to iPropertyTimeZone, so enablePropertyTimeZone must run first.
		action.addOutputParameter(new ParameterRelated("CurrentTimeZone", iPropertyTimeZone));
		iDelegateGetTimeZoneAndRule = new DoGetTimeZoneAndRule();
		enableAction(action, iDelegateGetTimeZoneAndRule);
	}

	/**
	 * Signal that the action GetTimeZoneRule is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * GetTimeZoneRule must be overridden if this is called.
	 */
	protected void enableActionGetTimeZoneRule()
	{
		Action action = new Action("GetTimeZoneRule");
		action.addInputParameter(new ParameterInt("TimeZoneIndex"));
		// The output is named TimeZone but relates to the same property as CurrentTimeZone in
		// GetTimeZoneAndRule; enablePropertyTimeZone must run first.
		action.addOutputParameter(new ParameterRelated("TimeZone", iPropertyTimeZone));
		iDelegateGetTimeZoneRule = new DoGetTimeZoneRule();
		enableAction(action, iDelegateGetTimeZoneRule);
	}

	/**
	 * Signal that the action SetTimeServer is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * SetTimeServer must be overridden if this is called.
	 */
	protected void enableActionSetTimeServer()
	{
		Action action = new Action("SetTimeServer");
		// Needs enablePropertyTimeServer to have run; otherwise the related field is null.
		action.addInputParameter(new ParameterRelated("DesiredTimeServer", iPropertyTimeServer));
		iDelegateSetTimeServer = new DoSetTimeServer();
		enableAction(action, iDelegateSetTimeServer);
	}

	/**
	 * Signal that the action GetTimeServer is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * GetTimeServer must be overridden if this is called.
	 */
	protected void enableActionGetTimeServer()
	{
		Action action = new Action("GetTimeServer");
		// Relates to the same TimeServer property as SetTimeServer, with the same ordering rule.
		action.addOutputParameter(new ParameterRelated("CurrentTimeServer", iPropertyTimeServer));
		iDelegateGetTimeServer = new DoGetTimeServer();
		enableAction(action, iDelegateGetTimeServer);
	}

	/**
	 * Signal that the action SetTimeNow is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * SetTimeNow must be overridden if this is called.
	 */
	protected void enableActionSetTimeNow()
	{
		Action action = new Action("SetTimeNow");
		// The same empty list is given to both string inputs; neither gets any listed values.
		List<String> allowedValues = new LinkedList<String>();
		action.addInputParameter(new ParameterString("DesiredTime", allowedValues));
		action.addInputParameter(new ParameterString("TimeZoneForDesiredTime", allowedValues));
		iDelegateSetTimeNow = new DoSetTimeNow();
		enableAction(action, iDelegateSetTimeNow);
	}

	/**
	 * Signal that the action GetHouseholdTimeAtStamp is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * GetHouseholdTimeAtStamp must be overridden if this is called.
	 */
	protected void enableActionGetHouseholdTimeAtStamp()
	{
		Action action = new Action("GetHouseholdTimeAtStamp");
		List<String> allowedValues = new LinkedList<String>();
		action.addInputParameter(new ParameterString("TimeStamp", allowedValues));
		action.addOutputParameter(new ParameterString("HouseholdUTCTime", allowedValues));
		iDelegateGetHouseholdTimeAtStamp = new DoGetHouseholdTimeAtStamp();
		enableAction(action, iDelegateGetHouseholdTimeAtStamp);
	}

	/**
	 * Signal that the action GetTimeNow is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * GetTimeNow must be overridden if this is called.
	 */
	protected void enableActionGetTimeNow()
	{
		Action action = new Action("GetTimeNow");
		List<String> allowedValues = new LinkedList<String>();
		action.addOutputParameter(new ParameterString("CurrentUTCTime", allowedValues));
		action.addOutputParameter(new ParameterString("CurrentLocalTime", allowedValues));
		// Two related outputs here, so both enablePropertyTimeZone and
		// enablePropertyTimeGeneration must run before this action.
		action.addOutputParameter(new ParameterRelated("CurrentTimeZone", iPropertyTimeZone));
		action.addOutputParameter(new ParameterRelated("CurrentTimeGeneration", iPropertyTimeGeneration));
		iDelegateGetTimeNow = new DoGetTimeNow();
		enableAction(action, iDelegateGetTimeNow);
	}

	/**
	 * Signal that the action CreateAlarm is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * CreateAlarm must be overridden if this is called.
	 */
	protected void enableActionCreateAlarm()
	{
		Action action = new Action("CreateAlarm");
		List<String> allowedValues = new LinkedList<String>();
		action.addInputParameter(new ParameterString("StartTime", allowedValues));
		action.addInputParameter(new ParameterString("Duration", allowedValues));
		// Repeat and Volume are unsigned and reach createAlarm as long. AssignedID is unsigned
		// too, the same type as the ID input of UpdateAlarm and DestroyAlarm.
		action.addInputParameter(new ParameterUint("Repeat"));
		action.addInputParameter(new ParameterBool("Enabled"));
		action.addInputParameter(new ParameterString("ProgramURI", allowedValues));
		action.addInputParameter(new ParameterString("ProgramMetaData", allowedValues));
		action.addInputParameter(new ParameterString("PlayMode", allowedValues));
		action.addInputParameter(new ParameterUint("Volume"));
		action.addOutputParameter(new ParameterUint("AssignedID"));
		iDelegateCreateAlarm = new DoCreateAlarm();
		enableAction(action, iDelegateCreateAlarm);
	}

	/**
	 * Signal that the action UpdateAlarm is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * UpdateAlarm must be overridden if this is called.
	 */
	protected void enableActionUpdateAlarm()
	{
		Action action = new Action("UpdateAlarm");
		List<String> allowedValues = new LinkedList<String>();
		// ID comes first here, so DoUpdateAlarm reads it first. The remaining inputs repeat
		// CreateAlarm's list in the same order.
		action.addInputParameter(new ParameterUint("ID"));
		action.addInputParameter(new ParameterString("StartTime", allowedValues));
		action.addInputParameter(new ParameterString("Duration", allowedValues));
		action.addInputParameter(new ParameterUint("Repeat"));
		action.addInputParameter(new ParameterBool("Enabled"));
		action.addInputParameter(new ParameterString("ProgramURI", allowedValues));
		action.addInputParameter(new ParameterString("ProgramMetaData", allowedValues));
		action.addInputParameter(new ParameterString("PlayMode", allowedValues));
		action.addInputParameter(new ParameterUint("Volume"));
		iDelegateUpdateAlarm = new DoUpdateAlarm();
		enableAction(action, iDelegateUpdateAlarm);
	}

	/**
	 * Signal that the action DestroyAlarm is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * DestroyAlarm must be overridden if this is called.
	 */
	protected void enableActionDestroyAlarm()
	{
		Action action = new Action("DestroyAlarm");
		// ID is the only input and there are no outputs, so the response carries no values.
		action.addInputParameter(new ParameterUint("ID"));
		iDelegateDestroyAlarm = new DoDestroyAlarm();
		enableAction(action, iDelegateDestroyAlarm);
	}

	/**
	 * Signal that the action ListAlarms is supported.
	 * 
	 * The action's availability will be published in the device's service.xml.
	 * ListAlarms must be overridden if this is called.
	 */
	protected void enableActionListAlarms()
	{
		Action action = new Action("ListAlarms");
		List<String> allowedValues = new LinkedList<String>();
		action.addOutputParameter(new ParameterString("CurrentAlarmList", allowedValues));
		// Needs enablePropertyAlarmListVersion first. CurrentAlarmList has no property behind it
		// and is a plain string.
		action.addOutputParameter(new ParameterRelated("CurrentAlarmListVersion", iPropertyAlarmListVersion));
		iDelegateListAlarms = new DoListAlarms();
		enableAction(action, iDelegateListAlarms);
	}

	/**
	 * SetFormat action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * SetFormat action for the owning device.
	 * 
	 * Must be implemented iff EnableActionSetFormat was called.
	 *
	 * @param aDesiredTimeFormat
	 * @param aDesiredDateFormat
	 */
	protected void setFormat(IDvInvocation aInvocation, String aDesiredTimeFormat, String aDesiredDateFormat)
	{
		// Without an override, every invocation throws ActionDisabledError here. The invocation
		// then never reaches the response writer in DoSetFormat.
		throw (new ActionDisabledError());
	}

	/**
	 * GetFormat action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * GetFormat action for the owning device.
	 * 
	 * Must be implemented iff EnableActionGetFormat was called.
	 */
	protected GetFormat getFormat(IDvInvocation aInvocation)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * SetTimeZone action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * SetTimeZone action for the owning device.
	 * 
	 * Must be implemented iff EnableActionSetTimeZone was called.
	 *
	 * @param aTimeZoneIndex
	 * @param aAutoAdjustDst
	 */
	protected void setTimeZone(IDvInvocation aInvocation, int aTimeZoneIndex, boolean aAutoAdjustDst)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * GetTimeZone action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * GetTimeZone action for the owning device.
	 * 
	 * Must be implemented iff EnableActionGetTimeZone was called.
	 */
	protected GetTimeZone getTimeZone(IDvInvocation aInvocation)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * GetTimeZoneAndRule action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * GetTimeZoneAndRule action for the owning device.
	 * 
	 * Must be implemented iff EnableActionGetTimeZoneAndRule was called.
	 */
	protected GetTimeZoneAndRule getTimeZoneAndRule(IDvInvocation aInvocation)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * GetTimeZoneRule action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * GetTimeZoneRule action for the owning device.
	 * 
	 * Must be implemented iff EnableActionGetTimeZoneRule was called.
	 *
	 * @param aTimeZoneIndex
	 */
	protected String getTimeZoneRule(IDvInvocation aInvocation, int aTimeZoneIndex)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * SetTimeServer action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * SetTimeServer action for the owning device.
	 * 
	 * Must be implemented iff EnableActionSetTimeServer was called.
	 *
	 * @param aDesiredTimeServer
	 */
	protected void setTimeServer(IDvInvocation aInvocation, String aDesiredTimeServer)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * GetTimeServer action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * GetTimeServer action for the owning device.
	 * 
	 * Must be implemented iff EnableActionGetTimeServer was called.
	 */
	protected String getTimeServer(IDvInvocation aInvocation)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * SetTimeNow action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * SetTimeNow action for the owning device.
	 * 
	 * Must be implemented iff EnableActionSetTimeNow was called.
	 *
	 * @param aDesiredTime
	 * @param aTimeZoneForDesiredTime
	 */
	protected void setTimeNow(IDvInvocation aInvocation, String aDesiredTime, String aTimeZoneForDesiredTime)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * GetHouseholdTimeAtStamp action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * GetHouseholdTimeAtStamp action for the owning device.
	 * 
	 * Must be implemented iff EnableActionGetHouseholdTimeAtStamp was called.
	 *
	 * @param aTimeStamp
	 */
	protected String getHouseholdTimeAtStamp(IDvInvocation aInvocation, String aTimeStamp)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * GetTimeNow action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * GetTimeNow action for the owning device.
	 * 
	 * Must be implemented iff EnableActionGetTimeNow was called.
	 */
	protected GetTimeNow getTimeNow(IDvInvocation aInvocation)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * CreateAlarm action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * CreateAlarm action for the owning device.
	 * 
	 * Must be implemented iff EnableActionCreateAlarm was called.
	 *
	 * @param aStartTime
	 * @param aDuration
	 * @param aRepeat
	 * @param aEnabled
	 * @param aProgramURI
	 * @param aProgramMetaData
	 * @param aPlayMode
	 * @param aVolume
	 */
	protected long createAlarm(IDvInvocation aInvocation, String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * UpdateAlarm action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * UpdateAlarm action for the owning device.
	 * 
	 * Must be implemented iff EnableActionUpdateAlarm was called.
	 *
	 * @param aID
	 * @param aStartTime
	 * @param aDuration
	 * @param aRepeat
	 * @param aEnabled
	 * @param aProgramURI
	 * @param aProgramMetaData
	 * @param aPlayMode
	 * @param aVolume
	 */
	protected void updateAlarm(IDvInvocation aInvocation, long aID, String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * DestroyAlarm action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * DestroyAlarm action for the owning device.
	 * 
	 * Must be implemented iff EnableActionDestroyAlarm was called.
	 *
	 * @param aID
	 */
	protected void destroyAlarm(IDvInvocation aInvocation, long aID)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * ListAlarms action.
	 * 
	 * Will be called when the device stack receives an invocation of the
	 * ListAlarms action for the owning device.
	 * 
	 * Must be implemented iff EnableActionListAlarms was called.
	 */
	protected ListAlarms listAlarms(IDvInvocation aInvocation)
	{
		throw (new ActionDisabledError());
	}

	/**
	 * Disposes the provider; does nothing if it was already disposed.
	 */
	@Override
	public void dispose()
	{
		// Locking on this makes the test of iHandle and its reset one step, so two threads
		// disposing together cannot both pass the test.
		synchronized (this)
		{
			// iHandle is cleared under the lock right after super.dispose(), so a second or
			// concurrent call sees 0 and skips the base release; that release therefore runs at
			// most once per provider.
			if (iHandle != 0)
			{
				super.dispose();
				iHandle = 0;
			}
		}
	}
	
	/**
	 * A non-static inner class, so actionInvoked calls the enclosing provider's setFormat and
	 * reaches a subclass override of it. One instance is made per enableActionSetFormat call.
	 */
	private class DoSetFormat implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			try
			{
				// Reads must sit between readStart and readEnd. Each name must match an input
				// declared in enableActionSetFormat, and they are read in the order they were
				// added there.
				invocation.readStart();
				String desiredTimeFormat = invocation.readString("DesiredTimeFormat");
				String desiredDateFormat = invocation.readString("DesiredDateFormat");
				invocation.readEnd();
				// The client address is traced before Begin and again before End, so both trace
				// records carry the caller.
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("SetFormat");
				TraceAction.traceUpnpCallArg("DesiredTimeFormat", desiredTimeFormat);
				TraceAction.traceUpnpCallArg("DesiredDateFormat", desiredDateFormat);
				setFormat(invocation, desiredTimeFormat, desiredDateFormat);
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("SetFormat");
			}
			catch (ActionError e)
			{
				// The name passed here is attached to the reported error; keep it equal to the
				// name given to new Action in enableActionSetFormat.
				invocation.reportActionError(e, "SetFormat");
				return;
			}
			catch (PropertyUpdateError e)
			{
				// Every PropertyUpdateError maps to code 501 with the text "Invalid XML", whatever
				// it carries; the exception object itself is dropped.
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				// Any exception other than ActionError or PropertyUpdateError ends here, including
				// a NullPointerException from a null override result. It is only printed, and
				// because the handler returns, neither an error report nor a response is written
				// for this invocation.
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			// The response is written only after reading and the action both succeeded, since
			// every catch above returns. An ActionError raised while writing is swallowed without
			// a log line; any other writer exception is printed.
			try
			{
				// SetFormat has no outputs, but the writer is still opened and closed, so a
				// successful call still goes through it.
				invocation.writeStart();
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoGetFormat implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			// Declared outside the try so the write block can use them. Java accepts the later
			// reads only because every catch returns before that block.
			String currentTimeFormat;
			String currentDateFormat;
			GetFormat result = null;
			try
			{
				invocation.readStart();
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("GetFormat");
				// If an override of getFormat returns null, the next line throws
				// NullPointerException. That falls to the generic Exception branch below: it is
				// printed, and the handler returns without reporting an error or writing a
				// response.
				result = getFormat(invocation);
				currentTimeFormat = result.getCurrentTimeFormat();
				currentDateFormat = result.getCurrentDateFormat();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("GetFormat");
				// Outputs are traced after traceUpnpCallEnd, while inputs are traced before the
				// action runs.
				TraceAction.traceUpnpCallArg("CurrentTimeFormat", currentTimeFormat);
				TraceAction.traceUpnpCallArg("CurrentDateFormat", currentDateFormat);
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "GetFormat");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeString("CurrentTimeFormat", currentTimeFormat);
				invocation.writeString("CurrentDateFormat", currentDateFormat);
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoSetTimeZone implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			try
			{
				invocation.readStart();
				int timeZoneIndex = invocation.readInt("TimeZoneIndex");
				boolean autoAdjustDst = invocation.readBool("AutoAdjustDst");
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("SetTimeZone");
				TraceAction.traceUpnpCallArg("TimeZoneIndex", timeZoneIndex);
				TraceAction.traceUpnpCallArg("AutoAdjustDst", autoAdjustDst);
				setTimeZone(invocation, timeZoneIndex, autoAdjustDst);
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("SetTimeZone");
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "SetTimeZone");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoGetTimeZone implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			int timeZoneIndex;
			boolean autoAdjustDst;
			GetTimeZone result = null;
			try
			{
				invocation.readStart();
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("GetTimeZone");
				// A null return from getTimeZone fails on the next line and takes the generic
				// Exception path, so no response is sent.
				result = getTimeZone(invocation);
				timeZoneIndex = result.getTimeZoneIndex();
				autoAdjustDst = result.getAutoAdjustDst();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("GetTimeZone");
				TraceAction.traceUpnpCallArg("TimeZoneIndex", timeZoneIndex);
				TraceAction.traceUpnpCallArg("AutoAdjustDst", autoAdjustDst);
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "GetTimeZone");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeInt("TimeZoneIndex", timeZoneIndex);
				invocation.writeBool("AutoAdjustDst", autoAdjustDst);
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoGetTimeZoneAndRule implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			int timeZoneIndex;
			boolean autoAdjustDst;
			String currentTimeZone;
			GetTimeZoneAndRule result = null;
			try
			{
				invocation.readStart();
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("GetTimeZoneAndRule");
				// As with GetTimeZone, a null result from the override gives no response; all
				// three outputs are copied out before any tracing.
				result = getTimeZoneAndRule(invocation);
				timeZoneIndex = result.getTimeZoneIndex();
				autoAdjustDst = result.getAutoAdjustDst();
				currentTimeZone = result.getCurrentTimeZone();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("GetTimeZoneAndRule");
				TraceAction.traceUpnpCallArg("TimeZoneIndex", timeZoneIndex);
				TraceAction.traceUpnpCallArg("AutoAdjustDst", autoAdjustDst);
				TraceAction.traceUpnpCallArg("CurrentTimeZone", currentTimeZone);
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "GetTimeZoneAndRule");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeInt("TimeZoneIndex", timeZoneIndex);
				invocation.writeBool("AutoAdjustDst", autoAdjustDst);
				invocation.writeString("CurrentTimeZone", currentTimeZone);
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoGetTimeZoneRule implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			int timeZoneIndex;
			String timeZone;
			try
			{
				invocation.readStart();
				timeZoneIndex = invocation.readInt("TimeZoneIndex");
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("GetTimeZoneRule");
				TraceAction.traceUpnpCallArg("TimeZoneIndex", timeZoneIndex);
				// The only output is returned directly as a string, so no holder class is
				// involved; a null string is passed on to writeString unchanged.
				timeZone = getTimeZoneRule(invocation, timeZoneIndex);
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("GetTimeZoneRule");
				TraceAction.traceUpnpCallArg("TimeZone", timeZone);
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "GetTimeZoneRule");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeString("TimeZone", timeZone);
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoSetTimeServer implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			try
			{
				invocation.readStart();
				String desiredTimeServer = invocation.readString("DesiredTimeServer");
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("SetTimeServer");
				TraceAction.traceUpnpCallArg("DesiredTimeServer", desiredTimeServer);
				setTimeServer(invocation, desiredTimeServer);
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("SetTimeServer");
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "SetTimeServer");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoGetTimeServer implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			String currentTimeServer;
			try
			{
				invocation.readStart();
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("GetTimeServer");
				// A single output returned directly; whatever string the override gives, including
				// null, reaches writeString.
				currentTimeServer = getTimeServer(invocation);
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("GetTimeServer");
				TraceAction.traceUpnpCallArg("CurrentTimeServer", currentTimeServer);
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "GetTimeServer");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeString("CurrentTimeServer", currentTimeServer);
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoSetTimeNow implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			try
			{
				invocation.readStart();
				String desiredTime = invocation.readString("DesiredTime");
				String timeZoneForDesiredTime = invocation.readString("TimeZoneForDesiredTime");
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("SetTimeNow");
				TraceAction.traceUpnpCallArg("DesiredTime", desiredTime);
				TraceAction.traceUpnpCallArg("TimeZoneForDesiredTime", timeZoneForDesiredTime);
				setTimeNow(invocation, desiredTime, timeZoneForDesiredTime);
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("SetTimeNow");
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "SetTimeNow");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoGetHouseholdTimeAtStamp implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			String timeStamp;
			String householdUTCTime;
			try
			{
				invocation.readStart();
				timeStamp = invocation.readString("TimeStamp");
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("GetHouseholdTimeAtStamp");
				TraceAction.traceUpnpCallArg("TimeStamp", timeStamp);
				// The override maps the traced TimeStamp to HouseholdUTCTime; its string is
				// written back unchanged.
				householdUTCTime = getHouseholdTimeAtStamp(invocation, timeStamp);
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("GetHouseholdTimeAtStamp");
				TraceAction.traceUpnpCallArg("HouseholdUTCTime", householdUTCTime);
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "GetHouseholdTimeAtStamp");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeString("HouseholdUTCTime", householdUTCTime);
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoGetTimeNow implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			String currentUTCTime;
			String currentLocalTime;
			String currentTimeZone;
			long currentTimeGeneration;
			GetTimeNow result = null;
			try
			{
				invocation.readStart();
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("GetTimeNow");
				// A null result from getTimeNow throws on the next line and ends in the generic
				// Exception branch without a response.
				result = getTimeNow(invocation);
				currentUTCTime = result.getCurrentUTCTime();
				currentLocalTime = result.getCurrentLocalTime();
				currentTimeZone = result.getCurrentTimeZone();
				currentTimeGeneration = result.getCurrentTimeGeneration();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("GetTimeNow");
				TraceAction.traceUpnpCallArg("CurrentUTCTime", currentUTCTime);
				TraceAction.traceUpnpCallArg("CurrentLocalTime", currentLocalTime);
				TraceAction.traceUpnpCallArg("CurrentTimeZone", currentTimeZone);
				TraceAction.traceUpnpCallArg("CurrentTimeGeneration", currentTimeGeneration);
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "GetTimeNow");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeString("CurrentUTCTime", currentUTCTime);
				invocation.writeString("CurrentLocalTime", currentLocalTime);
				invocation.writeString("CurrentTimeZone", currentTimeZone);
				// Written with writeUint to match the unsigned TimeGeneration property that
				// CurrentTimeGeneration relates to.
				invocation.writeUint("CurrentTimeGeneration", currentTimeGeneration);
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoCreateAlarm implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			// All inputs and the output are declared before the try; only assignedID is needed in
			// the write block.
			String startTime;
			String duration;
			long repeat;
			boolean enabled;
			String programURI;
			String programMetaData;
			String playMode;
			long volume;
			long assignedID;
			try
			{
				invocation.readStart();
				startTime = invocation.readString("StartTime");
				duration = invocation.readString("Duration");
				repeat = invocation.readUint("Repeat");
				enabled = invocation.readBool("Enabled");
				programURI = invocation.readString("ProgramURI");
				programMetaData = invocation.readString("ProgramMetaData");
				playMode = invocation.readString("PlayMode");
				volume = invocation.readUint("Volume");
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("CreateAlarm");
				TraceAction.traceUpnpCallArg("StartTime", startTime);
				TraceAction.traceUpnpCallArg("Duration", duration);
				TraceAction.traceUpnpCallArg("Repeat", repeat);
				TraceAction.traceUpnpCallArg("Enabled", enabled);
				TraceAction.traceUpnpCallArg("ProgramURI", programURI);
				TraceAction.traceUpnpCallArg("ProgramMetaData", programMetaData);
				TraceAction.traceUpnpCallArg("PlayMode", playMode);
				TraceAction.traceUpnpCallArg("Volume", volume);
				// The value returned by the override is traced and then written unchanged as
				// AssignedID.
				assignedID = createAlarm(invocation, startTime, duration, repeat, enabled, programURI, programMetaData, playMode, volume);
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("CreateAlarm");
				TraceAction.traceUpnpCallArg("AssignedID", assignedID);
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "CreateAlarm");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeUint("AssignedID", assignedID);
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoUpdateAlarm implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			try
			{
				invocation.readStart();
				// These locals live inside the try because UpdateAlarm has no outputs and the
				// write block needs none of them.
				long id = invocation.readUint("ID");
				String startTime = invocation.readString("StartTime");
				String duration = invocation.readString("Duration");
				long repeat = invocation.readUint("Repeat");
				boolean enabled = invocation.readBool("Enabled");
				String programURI = invocation.readString("ProgramURI");
				String programMetaData = invocation.readString("ProgramMetaData");
				String playMode = invocation.readString("PlayMode");
				long volume = invocation.readUint("Volume");
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("UpdateAlarm");
				TraceAction.traceUpnpCallArg("ID", id);
				TraceAction.traceUpnpCallArg("StartTime", startTime);
				TraceAction.traceUpnpCallArg("Duration", duration);
				TraceAction.traceUpnpCallArg("Repeat", repeat);
				TraceAction.traceUpnpCallArg("Enabled", enabled);
				TraceAction.traceUpnpCallArg("ProgramURI", programURI);
				TraceAction.traceUpnpCallArg("ProgramMetaData", programMetaData);
				TraceAction.traceUpnpCallArg("PlayMode", playMode);
				TraceAction.traceUpnpCallArg("Volume", volume);
				updateAlarm(invocation, id, startTime, duration, repeat, enabled, programURI, programMetaData, playMode, volume);
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("UpdateAlarm");
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "UpdateAlarm");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoDestroyAlarm implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			long id;
			try
			{
				invocation.readStart();
				// The ID is read as long so the full unsigned range is kept.
				id = invocation.readUint("ID");
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("DestroyAlarm");
				TraceAction.traceUpnpCallArg("ID", id);
				destroyAlarm(invocation, id);
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("DestroyAlarm");
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "DestroyAlarm");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	private class DoListAlarms implements IDvInvocationListener
	{
		public void actionInvoked(long aInvocation)
		{
			DvInvocation invocation = new DvInvocation(aInvocation);
			String currentAlarmList;
			String currentAlarmListVersion;
			ListAlarms result = null;
			try
			{
				invocation.readStart();
				invocation.readEnd();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallBegin("ListAlarms");
				// A null result from listAlarms fails on the next line and gives no response.
				result = listAlarms(invocation);
				currentAlarmList = result.getCurrentAlarmList();
				currentAlarmListVersion = result.getCurrentAlarmListVersion();
				TraceAction.traceUpnpCallIp(invocation.getClientAddress(), invocation.getClientPort());
				TraceAction.traceUpnpCallEnd("ListAlarms");
				TraceAction.traceUpnpCallArg("CurrentAlarmList", currentAlarmList);
				TraceAction.traceUpnpCallArg("CurrentAlarmListVersion", currentAlarmListVersion);
			}
			catch (ActionError e)
			{
				invocation.reportActionError(e, "ListAlarms");
				return;
			}
			catch (PropertyUpdateError e)
			{
				invocation.reportError(501, "Invalid XML");
				return;
			}
			catch (Exception e)
			{
				System.out.println("WARNING: unexpected exception: " + e.getMessage());
				System.out.println("         Only ActionError or PropertyUpdateError can be thrown by actions");
				e.printStackTrace();
				return;
			}
			try
			{
				invocation.writeStart();
				invocation.writeString("CurrentAlarmList", currentAlarmList);
				invocation.writeString("CurrentAlarmListVersion", currentAlarmListVersion);
				invocation.writeEnd();
			}
			catch (ActionError ae) {}
			catch (Exception e)
			{
				System.out.println("ERROR: unexpected exception: " + e.getMessage());
				System.out.println("       Only ActionError can be thrown by action response writer");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Output values of the GetFormat action
	 */
	public class GetFormat
	{
		/**
		 * Holds the two GetFormat outputs, built by a getFormat override and read once by
		 * DoGetFormat. Being a non-static inner class, it needs an enclosing provider instance,
		 * for example by calling new GetFormat(...) inside a subclass method. Values are stored as
		 * given.
		 */
		private String iCurrentTimeFormat;
		private String iCurrentDateFormat;
		
		public GetFormat(String currentTimeFormat, String currentDateFormat)
		{
			iCurrentTimeFormat = currentTimeFormat;
			iCurrentDateFormat = currentDateFormat;
		}

		public String getCurrentTimeFormat() { return iCurrentTimeFormat; }

		public String getCurrentDateFormat() { return iCurrentDateFormat; }
	}

	/**
	 * Output values of the GetTimeZone action
	 */
	public class GetTimeZone
	{
		/**
		 * Holder for the GetTimeZone outputs, with no setters, so values are fixed at
		 * construction. It needs an enclosing provider instance like the other output classes.
		 */
		private int iTimeZoneIndex;
		private boolean iAutoAdjustDst;
		
		public GetTimeZone(int timeZoneIndex, boolean autoAdjustDst)
		{
			iTimeZoneIndex = timeZoneIndex;
			iAutoAdjustDst = autoAdjustDst;
		}

		public int getTimeZoneIndex() { return iTimeZoneIndex; }

		public boolean getAutoAdjustDst() { return iAutoAdjustDst; }
	}

	/**
	 * Output values of the GetTimeZoneAndRule action
	 */
	public class GetTimeZoneAndRule
	{
		/**
		 * Holder for the GetTimeZoneAndRule outputs. CurrentTimeZone is written as a string tied
		 * to the TimeZone property.
		 */
		private int iTimeZoneIndex;
		private boolean iAutoAdjustDst;
		private String iCurrentTimeZone;
		
		public GetTimeZoneAndRule(int timeZoneIndex, boolean autoAdjustDst, String currentTimeZone)
		{
			iTimeZoneIndex = timeZoneIndex;
			iAutoAdjustDst = autoAdjustDst;
			iCurrentTimeZone = currentTimeZone;
		}

		public int getTimeZoneIndex() { return iTimeZoneIndex; }

		public boolean getAutoAdjustDst() { return iAutoAdjustDst; }

		public String getCurrentTimeZone() { return iCurrentTimeZone; }
	}

	/**
	 * Output values of the GetTimeNow action
	 */
	public class GetTimeNow
	{
		/**
		 * Holder for the four GetTimeNow outputs. The three strings are passed through as given,
		 * null included.
		 */
		private String iCurrentUTCTime;
		private String iCurrentLocalTime;
		private String iCurrentTimeZone;
		/**
		 * A long, so the unsigned TimeGeneration value fits without sign loss.
		 */
		private long iCurrentTimeGeneration;
		
		public GetTimeNow(String currentUTCTime, String currentLocalTime, String currentTimeZone, long currentTimeGeneration)
		{
			iCurrentUTCTime = currentUTCTime;
			iCurrentLocalTime = currentLocalTime;
			iCurrentTimeZone = currentTimeZone;
			iCurrentTimeGeneration = currentTimeGeneration;
		}

		public String getCurrentUTCTime() { return iCurrentUTCTime; }

		public String getCurrentLocalTime() { return iCurrentLocalTime; }

		public String getCurrentTimeZone() { return iCurrentTimeZone; }

		public long getCurrentTimeGeneration() { return iCurrentTimeGeneration; }
	}

	/**
	 * Output values of the ListAlarms action
	 */
	public class ListAlarms
	{
		/**
		 * Holder for the ListAlarms outputs. Both values are strings, and the version is tied to
		 * the AlarmListVersion property.
		 */
		private String iCurrentAlarmList;
		private String iCurrentAlarmListVersion;
		
		public ListAlarms(String currentAlarmList, String currentAlarmListVersion)
		{
			iCurrentAlarmList = currentAlarmList;
			iCurrentAlarmListVersion = currentAlarmListVersion;
		}

		public String getCurrentAlarmList() { return iCurrentAlarmList; }

		public String getCurrentAlarmListVersion() { return iCurrentAlarmListVersion; }
	}
}

interface IDvProviderXiaomiComAlarmClock1
{
	boolean setPropertyTimeZone(String aValue);
	String getPropertyTimeZone();
	boolean setPropertyTimeServer(String aValue);
	String getPropertyTimeServer();
	boolean setPropertyTimeGeneration(long aValue);
	long getPropertyTimeGeneration();
	boolean setPropertyAlarmListVersion(String aValue);
	String getPropertyAlarmListVersion();
	boolean setPropertyTimeFormat(String aValue);
	String getPropertyTimeFormat();
	boolean setPropertyDateFormat(String aValue);
	String getPropertyDateFormat();
	void dispose();
}
