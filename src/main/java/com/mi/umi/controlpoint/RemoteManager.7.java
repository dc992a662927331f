package com.mi.umi.controlpoint;

import android.os.RemoteException;
import android.util.Log;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SystemStatus;
import com.mi.umi.controlpoint.utils.DensityUtils;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.simple.JSONValue;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComNetworkShare1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.seamless.xml.ParserException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wraps the UPnP/OpenHome proxies for one connected speaker. Every call first checks connected and
 * its proxy; when either is missing it returns null, false or nothing without touching the
 * network.
 */
public class RemoteManager {
    public boolean connected = false;
    private MiSoundService service = null;

    private HashMap<String, DeviceRecord> deviceRecords = new HashMap<String, DeviceRecord>();
    
    private CpProxyXiaomiComNetworkShare1 networkShareProxy = null;
    
    private CpProxyUpnpOrgAVTransport1 avTransportProxy = null;
    private CpProxyUpnpOrgContentDirectory1 contentDirectoryProxy = null;
    public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy = null;
    
    private HashMap<String, Long> updateIds = new HashMap<String, Long>();
    
    /**
     * Only this listener and the two update-ID listeners forward to eventListener, with codes 17,
     * 16 and 18. The others only log.
     */
    private IPropertyChangeListener systemPropertyListener = new IPropertyChangeListener(){
        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================");
            if(eventListener != null)
            	eventListener.onEvent(17);
        }
    };
    
    private IPropertyChangeListener avTransportListener = new IPropertyChangeListener(){
        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mAVTransportChangeListener.notifyChange()===============================");
        }
    };
    
    private IPropertyChangeListener contentDirectoryListener = new IPropertyChangeListener(){
        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mContentDirectoryChangeListener.notifyChange()===============================");
        }
    };
    
    private IPropertyChangeListener containerUpdateIdsListener = new IPropertyChangeListener(){
        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mContainerUpdateIDsChangeListener.notifyChange()===============================");
        	if(eventListener != null)
            	eventListener.onEvent(16);
        }
    };
    
    private IPropertyChangeListener systemUpdateIdListener = new IPropertyChangeListener(){
        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mSystemUpdateIDChangeListener.notifyChange()===============================");
            if(eventListener != null)
            	eventListener.onEvent(18);
        }
    };
    
    private IPropertyChangeListener transferIdListener = new IPropertyChangeListener(){
        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mTransferIDChangeListener.notifyChange()===============================");
        }
    };
    
    private IPropertyChangeListener networkShareListener = new IPropertyChangeListener(){
        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mNetworkShareChangeListener.notifyChange()===============================");
        }
    };

    /**
     * Per-device entry in deviceRecords, holding up to three CpDevice handles plus a display name
     * and a SoundDevice.
     */
    private class DeviceRecord{
    	public CpDevice primaryDevice = null;
    	public CpDevice secondaryDevice = null;
    	public CpDevice tertiaryDevice = null;
    	
    	public String deviceName = null;
    	public SoundDevice soundDevice = null;
    }
    
    private ParserPool parserPool = null;
    
    /**
     * Browses the album container for one storage type. Returns null when disconnected or the
     * Browse call fails. A result whose XML cannot be parsed is still returned with its counts set
     * and no album list.
     */
    public AlbumOrRadioList browseAlbumsOrRadios(String storageType, int startIndex, int maxCount) {
    	if (!connected || contentDirectoryProxy == null) 
    		return null;
    	
    	CpProxyUpnpOrgContentDirectory1.Browse browseResult = null;
		try {
			// Standard ContentDirectory Browse arguments: object id, flag, "*" for every property,
			// start index, requested count, and "" for no sort order.
			browseResult = contentDirectoryProxy.syncBrowse("A:/ALBUM|"+storageType, "BrowseDirectChildren", "*", startIndex, maxCount, "");
		} catch (Exception e) {
			handleProxyError(contentDirectoryProxy, e);
		}
		if (browseResult != null) {
	    	long returnedCount = browseResult.getNumberReturned();
	    	long totalCount = browseResult.getTotalMatches();
	    	long containerUpdateId = browseResult.getUpdateID();
	    	String browseResultString = browseResult.getResult();
	    	
	    	AlbumOrRadioList result = new AlbumOrRadioList();
	    	// startIndex receives the number returned in this page rather than the requested
	    	// start, count receives the total matches, and parentId receives the container update
	    	// ID.
	    	result.startIndex = returnedCount;
	    	result.count = totalCount;
	    	result.parentId = containerUpdateId;

	    	if (browseResultString != null) {
	    		// acquireItem may return null. The list is then left unset, but the counts above
	    		// are kept.
	    		org.a.a.b.a.a_2 parser = parserPool.acquireItem();
	    		if (parser != null) {
	    			org.a.a.b.b.b_2 docResult = null;
	    			try {
	    				docResult = parser.a(browseResultString);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Released in finally so the pooled parser goes back even when parsing
						// throws.
						parserPool.releaseItem(parser);
					}
					if (docResult != null) {
						List<org.a.a.b.b.a.b> albumList = docResult.a();
						if (albumList != null) {
							// Created whenever the parser returns a list, so an empty page yields
							// an empty list rather than null.
							result.albumsOrRadios = new ArrayList<AlbumOrRadio>();
							for (org.a.a.b.b.a.b item : albumList) {
								if (item != null) {
									AlbumOrRadio albumOrRadio = new AlbumOrRadio();
									albumOrRadio.id = item.a();
									albumOrRadio.description = item.b();
									albumOrRadio.title = item.c();
									
									// The countTrack value is stored in createTime. Only the first
									// such property is read.
									List<org.a.a.b.b.c.b> propList = item.i();
									if (propList != null && propList.size() > 0) {
										for (org.a.a.b.b.c.b prop : propList) {
											if ("countTrack".equals(prop.b())) {
												albumOrRadio.createTime = ((Integer)prop.a()).intValue();
												break;
											}
										}										
									}
									
									// Only "MS:USB" and "MS:EMMC" set storageType, to 1001 and
									// 1002. Any other string leaves the field unchanged.
									if("MS:USB".equals(storageType)) {
							            albumOrRadio.storageType = 1001;
									} else if("MS:EMMC".equals(storageType)) {
							            albumOrRadio.storageType = 1002;
									}
									
									result.albumsOrRadios.add(albumOrRadio);
								}
							}
						}
					}
	    		}
	    	}
	    	
	    	return result;
		}
		return null;
	}
    
    /**
     * Browses the children of the given id. The id is sent as passed, unlike the album browse,
     * which builds its own.
     */
    public AudioList browseAudio(String storageType, String id, int startIndex, int maxCount) {
    	if (!connected || contentDirectoryProxy == null) 
    		return null;
    	
    	CpProxyUpnpOrgContentDirectory1.Browse browseResult = null;
		try {
			browseResult = contentDirectoryProxy.syncBrowse(id, "BrowseDirectChildren", "*", startIndex, maxCount, "");
		} catch (Exception e) {
			handleProxyError(contentDirectoryProxy, e);
		}
		
		if (browseResult != null) {
	    	long returnedCount = browseResult.getNumberReturned();
	    	long totalCount = browseResult.getTotalMatches();
	    	long containerUpdateId = browseResult.getUpdateID();
	    	String browseResultString = browseResult.getResult();
	    	AudioList result = new AudioList();
	    	result.startIndex = returnedCount;
	    	result.count = totalCount;
	    	result.folderId = containerUpdateId;

	    	if (browseResultString != null) {
	    		org.a.a.b.a.a_2 parser = parserPool.acquireItem();
	    		if (parser != null) {
	    			org.a.a.b.b.b_2 docResult = null;
	    			try {
	    				docResult = parser.a(browseResultString);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						parserPool.releaseItem(parser);
					}
					if (docResult != null) {

						List<org.a.a.b.b.b.e> itemList = docResult.b();
						// audios stays unset when the page is empty, unlike the album browse.
						if (itemList != null && itemList.size() >0) {
							result.audios = new ArrayList<Audio>();
							for (org.a.a.b.b.b.e item : itemList) {
								if (item != null) {
									Audio audio = new Audio();
									audio.id = item.a();
									audio.title = item.c();
									audio.composer = item.d();
									
									// For this item type the artists replace the value from
									// item.d(). They are joined with commas, so "A" and "B" give
									// "A,B". With no artists the value becomes the localized
									// "unknown" string.
									if(item instanceof org.a.a.b.b.b.g) {
										org.a.a.b.b.f[] artistArray =  ((org.a.a.b.b.b.g)item).l();
										if (artistArray != null && artistArray.length > 0) {
											audio.composer ="";
											for (org.a.a.b.b.f artist : artistArray) {
												audio.composer += artist.a() + ",";
											}
											if (audio.composer.length() > 0)
												audio.composer = audio.composer.substring(0, audio.composer.length() -1);
										} else {
											audio.composer = service.getString(R.string.unknown);
										}
									}
									
									// albumArtURI values are appended to artists, lyricsURI goes
									// to genre, and album goes to title3. Later duplicates of
									// lyricsURI or album overwrite earlier ones.
									List<org.a.a.b.b.c.b> propList = item.i();
									if (propList != null && propList.size() > 0) {
										for (org.a.a.b.b.c.b prop : propList) {
											String type = prop.b();
											if ("albumArtURI".equals(type)) {
												URI uri = ((URI)prop.a());
												if (uri != null) {
													audio.artists.add(uri.toString());
												}
												
											} else if ("lyricsURI".equals(type)) {
												URI uri = ((URI)prop.a());
												if (uri != null) {
													audio.genre = uri.toString();
												}
												
											} else if ("album".equals(type)) {
												audio.title3= (String)prop.a();
											}
										}										
									}
									
									
									// Only the first resource supplies the playback URL.
									List<org.a.a.b.b.i> resList = item.g();
									if(resList != null && resList.size() > 0) {
										org.a.a.b.b.i res = resList.get(0);
										if (res != null) {
											audio.url = res.l();	
										}										
									}
									
									if("MS:USB".equals(storageType)) {
							            audio.storageType = 1001;
									} else if("MS:EMMC".equals(storageType)) {
							            audio.storageType = 1002;
									}
									
									result.audios.add(audio);
								}
							}
							
						}

					}
	    		}
	    	}
	    	
	    	return result;
		}
		return null;
	}
    

	
	/**
	 * All AVTransport calls target instance 0. Play speed "1" is normal speed.
	 */
	public void play() {
		if (!connected || avTransportProxy == null) 
    		return;
		
		try {
			avTransportProxy.syncPlay(0, "1");
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
	}
	
	/**
	 * progress is in seconds and is sent as an HH:MM:SS absolute-time target. For example, 3725
	 * gives hours 1, minutes 125 / 60 = 2 and seconds 5.
	 */
	public void seek(long progress) {
    	if (!connected || avTransportProxy == null) 
    		return;
    	
    	String h = DensityUtils.formatTwoDigits((int)progress / 3600);
    	String minute = DensityUtils.formatTwoDigits((int)(progress % 3600) / 60);
    	String second = DensityUtils.formatTwoDigits((int)progress % 60);
    	try {
			avTransportProxy.syncSeek(0, "ABS_TIME", h+":"+minute+":"+second);
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
    }
	
	public void pause() {
    	if (!connected || avTransportProxy == null) 
    		return;
    	
    	try {
			avTransportProxy.syncPause(0);
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
    }
	
	public void stop() {
		if (!connected || avTransportProxy == null) 
    		return;
		
		try {
			avTransportProxy.syncStop(0);
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
	}
    
	public void previous() {
    	if (!connected || avTransportProxy == null) 
    		return;
    	
    	try {
			avTransportProxy.syncPrevious(0);
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
    }
    
    public void next() {
    	if (!connected || avTransportProxy == null) 
    		return;
    	
    	try {
			avTransportProxy.syncNext(0);
		} catch (Exception e) {
			handleProxyError(avTransportProxy, e);
		}
    }
    
    /**
     * Returns null both when disconnected and when the call fails, so callers cannot tell the two
     * apart.
     */
    public String findNetworkShare() {
    	if (!connected || networkShareProxy == null) 
    		return null;
    	
    	try {
			return networkShareProxy.syncFind();
		} catch (Exception e) {
			handleProxyError(networkShareProxy, e);
		}
    	return null;
    }
    
    /**
     * false covers a refused add, a disconnected state and a failed call alike.
     */
    public boolean addNetworkShare(String account, String password, String server) {
    	if (!connected || networkShareProxy == null) 
    		return false;
    	
    	try {
    		return networkShareProxy.syncAdd(account, password, server);
		} catch (Exception e) {
			handleProxyError(networkShareProxy, e);
		}
    	return false;
    }
    
    public void removeNetworkShare(String uri) {
    	if (!connected || networkShareProxy == null) 
    		return;
    	
    	try {
    		networkShareProxy.syncRemove(uri);
		} catch (Exception e) {
			handleProxyError(networkShareProxy, e);
		}
    }
    
    

    public void setAVTransportUri(String uri, String metadata) {
        if (!connected || avTransportProxy == null) 
    		return;
       
    	try {
			avTransportProxy.syncSetAVTransportURI(0, uri, metadata);
    	} catch (Exception e) {
    		handleProxyError(avTransportProxy, e);
    	}
    }
    
    public void seekToTrack(long trackNr) throws RemoteException{
    	if (!connected || avTransportProxy == null) 
    		return;
    	
    	try {
			avTransportProxy.syncSeek(0, "TRACK_NR", String.valueOf(trackNr));
    	} catch (Exception e) {
    		handleProxyError(avTransportProxy, e);
    	}
    }
    
    /**
     * Returns null when disconnected, when the reply is null, or when it is not a JSON object.
     */
    public SystemStatus getSystemStatus() {
    	if (!connected || systemPropertiesProxy == null) 
    		return null;

    	SystemStatus status = null;
    	try {
			String statusString = systemPropertiesProxy.syncGetString("fastCall?command=status");
			if (statusString != null) {
				// json-simple parses an object into a HashMap subclass. A non-object reply makes
				// this cast throw, which is caught below and passed to handleProxyError.
				HashMap<String, String> statusMap = (HashMap<String, String>)JSONValue.parse(statusString);
				if (statusMap != null) {
					status = new SystemStatus();
					// Keys are matched exactly as written here, spelling included. A missing key
					// leaves its field null.
					status.deviceName = statusMap.get("DeviceName");
					status.fmFunction = statusMap.get("fm_function");
					status.usbFunction = statusMap.get("usb_function");
					status.commitVersion = statusMap.get("commit_version");
					status.softwareVersion = statusMap.get("softward_version");
					status.deviceRegisterStatus = statusMap.get("device_register_status");
					status.hardwareVersion = statusMap.get("hardward_version");
					
					return status;
				}
			}
    	} catch (Exception e) {
    		handleProxyError(systemPropertiesProxy, e);
    	}
		return status;
    }
    
    /**
     * Reads the current track's metadata. The DIDL parser is tried first, and its failures are
     * only printed so the fallback below still runs.
     */
    public Audio getCurrentMedia() {
    	if (!connected || avTransportProxy == null) 
    		return null;
    	
    	Audio audio = null;
    	try {
			CpProxyUpnpOrgAVTransport1.GetMediaInfo mediaInfo = avTransportProxy.syncGetMediaInfo(0);
			if (mediaInfo != null) {
				String metaDataString = mediaInfo.getCurrentURIMetaData();
				if (metaDataString != null) {
					org.a.a.b.a.a_2 parser = parserPool.acquireItem();
		    		if (parser != null) {
		    			org.a.a.b.b.b_2 docResult = null;
		    			try {
		    				docResult = parser.a(metaDataString);
						} catch (ParserException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							parserPool.releaseItem(parser);
						}
		    			
						if (docResult != null) {
							List<org.a.a.b.b.b.e> itemList = docResult.b();
							if (itemList != null && itemList.size() >0) {
								// Only the first non-null item is used; the break at the end stops
								// the loop.
								for (org.a.a.b.b.b.e item : itemList) {
									if (item != null) {
										audio = new Audio();
										audio.id = item.a();
										audio.title = item.c();
										// Any literal "&amp;" left after parsing is turned back
										// into "&" in the title, and likewise in the composer
										// below.
										if (audio.title != null && audio.title.contains("&amp;")) {
											audio.title = audio.title.replace("&amp;", "&");
										}
										
										if(item instanceof org.a.a.b.b.b.g) {
											org.a.a.b.b.f[] artistArray =  ((org.a.a.b.b.b.g)item).l();
											if (artistArray != null && artistArray.length > 0) {
												audio.composer ="";
												for (org.a.a.b.b.f artist : artistArray) {
													audio.composer += artist.a() + ",";
												}
												if (audio.composer.length() > 0)
													audio.composer = audio.composer.substring(0, audio.composer.length() -1);
											} else {
												audio.composer = service.getString(R.string.unknown);
											}
											
											if (audio.composer != null && audio.composer.contains("&amp;")) {
												audio.composer = audio.composer.replace("&amp;", "&");
											}
										}
										
										List<org.a.a.b.b.c.b> propList = item.i();
										if (propList != null && propList.size() > 0) {
											for (org.a.a.b.b.c.b prop : propList) {
												String type = prop.b();
												if ("albumArtURI".equals(type)) {
													URI uri = ((URI)prop.a());
													if (uri != null) {
														audio.artists.add(uri.toString());
													}
													
												} else if ("lyricsURI".equals(type)) {
													URI uri = ((URI)prop.a());
													if (uri != null) {
														audio.genre = uri.toString();
													}
													
												} else if ("album".equals(type)) {
													audio.title3= (String)prop.a();
												} else if ("status".equals(type)) {
													audio.enableState= (String)prop.a();
												}
											}										
										}
										
										
										List<org.a.a.b.b.i> resList = item.g();
										if(resList != null && resList.size() > 0) {
											org.a.a.b.b.i res = resList.get(0);
											if (res != null) {
												audio.url = res.l();	
											}										
										}
										
										break;
									}
								}
							}

						}
		    		}
					
					// Fall back to the plain metadata parser when the DIDL parse gave nothing
					if (audio == null) {
						audio = DidlXml.parseAudio(metaDataString);
					}
				}
			}
    	} catch (Exception e) {
    		handleProxyError(avTransportProxy, e);
    	}
		return audio;
    }
  
}
