package com.mi.umi.controlpoint;

import android.util.Log;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.MusicSource;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.ArtistList;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.MusicSourceList;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundStoreInfo;
import com.mi.umi.controlpoint.data.aidl.SoundWifiConfig;
import com.mi.umi.controlpoint.db.DatabaseManager;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.simple.JSONValue;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.core.ControlPointStack;

// Cache, smart-chat, Wi-Fi and storage queries sent to the device through its
// system properties proxy.
public class RemoteManager {

    private static final String TAG = RemoteManager.class.getSimpleName();
	private MiSoundService service = null;
	private boolean started = false;
	/**
	 * Every query below sends nothing and returns its default unless connected is true and
	 * systemPropertiesProxy is set.
	 */
	public boolean connected = false;
	private boolean stackStarted = false;
	private ControlPointStack controlPointStack = null;
	private DatabaseManager databaseManager = null;
	private boolean stopping = false;
	private HashMap<String, DeviceRecord> deviceRecords = new HashMap<>();
	public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy = null;
	private TaskRunner taskRunner = null;
	private long lastUpdateTime = 0L;

	private class DeviceRecord {
		
		public CpDevice primaryDevice = null;
		public CpDevice secondaryDevice = null;
		public CpDevice tertiaryDevice = null;
		public String deviceName = null;
		
		public SoundDevice soundDevice = null;
	}

	public void setCacheFunction(boolean isNeedCache){
		if(connected && systemPropertiesProxy != null){
			try {
				systemPropertiesProxy.syncSetString("cache_function", isNeedCache?"on":"off");
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 			
		}
	}
	
	/**
	 * Any reply other than exactly "on", including null or a failed call, reads as off.
	 */
	public boolean isCacheFunctionOn(){
		boolean cacheOn = false;
		if(connected && systemPropertiesProxy != null){
			try {
				String cache = systemPropertiesProxy.syncGetString("cache_function");
				cacheOn = "on".equals(cache);
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			}
		}
		return cacheOn;
	}
	
	public long[] getCachedIds(){
		ArrayList<Long> ids = null;
		String url = null;
		// Integer.MAX_VALUE asks for every cached entry from offset 0 in one call.
		int count = Integer.MAX_VALUE;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list&offset=%d&count=%d&dl=id_status", 0, count);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
					if(content != null){
						HashMap jsonMap = (HashMap) JSONValue.parse(content);
						if(jsonMap != null){
							// json-simple parses JSON integers as Long, so each element of
							// "status" must be an integer for the unboxing below.
							ids = (ArrayList<Long>)jsonMap.get("status");
						}
					}
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
			}						
		}
		long[] idArray = null;
		// Returns null, not an empty array, when nothing is cached or the call fails.
		if(ids != null && ids.size() > 0){
			idArray = new long[ids.size()];
			for(int i=0; i<ids.size(); i++){
				idArray[i] = ids.get(i);
			}
		}
		return idArray;
	}
	
	public AudioList getTracksById(String ids){
		AudioList tracks = null;
		String url = null;
		String content = null;
		
		if(connected && systemPropertiesProxy != null) {		
			// ids goes into the query unencoded, so it must already be fit to place in a query
			// string.
			url = String.format("fastCall?command=cache&cmd=list&id=%s&dl=list", ids);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
					if(content != null){
						HashMap jsonMap = (HashMap) JSONValue.parse(content);
						if(jsonMap != null){
							// Once the reply parses, a list is returned even if it holds no
							// tracks. Null means not connected, or the call or the parse failed.
							tracks = new AudioList();
							tracks.b = (Long)jsonMap.get("total");
							tracks.a = (Long)jsonMap.get("count");
							
							ArrayList<HashMap<String, Object>> jsonTracks = (ArrayList<HashMap<String, Object>>)jsonMap.get("tracks");
							if(jsonTracks != null && jsonTracks.size() > 0){
								Audio track;
								for (HashMap<String, Object> jsonTrack : jsonTracks) {
									track = new Audio();
									track.J= String.valueOf(jsonTrack.get("id"));
									track.N = (String)jsonTrack.get("title");
									track.c = (String)jsonTrack.get("artist");
									String picUri = (String)jsonTrack.get("picture");
									if(picUri != null) {
										track.e.add(picUri);
									}
									track.h = (String)jsonTrack.get("status");
									tracks.d.add(track);
								}
								// a is replaced by the number of tracks actually read. When
								// "tracks" is empty, a keeps the server's "count".
								tracks.a = (long)tracks.d.size();
							}
						}
					}
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
			}						
		}
		return tracks;
	}	
	
	public AudioList getTracks(String type, int offset, int count){
		AudioList tracks = null;
		String url = null;
		// A null or empty type is sent as "summary".
		if (type == null || type.equals("")) {
			type = "summary";
		}
		
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list&type=%s&offset=%d&count=%d&dl=%s",
					type, offset, count, "list");
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
					if(content != null){
						HashMap jsonMap = (HashMap) JSONValue.parse(content);
						if(jsonMap != null){
							tracks = new AudioList();
							tracks.b = (Long)jsonMap.get("total");
							tracks.a = (Long)jsonMap.get("count");
							
							ArrayList<HashMap<String, Object>> jsonTracks = (ArrayList<HashMap<String, Object>>)jsonMap.get("tracks");
							if(jsonTracks != null && jsonTracks.size() > 0){
								Audio track;
								for (HashMap<String, Object> jsonTrack : jsonTracks) {
									track = new Audio();
									track.J= String.valueOf(jsonTrack.get("id"));
									track.N = (String)jsonTrack.get("title");
									track.c = (String)jsonTrack.get("artist");
									String picUri = (String)jsonTrack.get("picture");
									if(picUri != null) {
										track.e.add(picUri);
									}
									track.h = (String)jsonTrack.get("status");
									tracks.d.add(track);
								}
								tracks.a = (long)tracks.d.size();
							}
						}
					}
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
			}						
		}
		return tracks;
	}
	
	public boolean deleteCached(String id){
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=del&id=%s", id);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
					if(content != null){
						HashMap jsonMap = (HashMap) JSONValue.parse(content);
						if(jsonMap != null){
							Long status = (Long)jsonMap.get("status");
							// Only a numeric status of exactly 0 counts as success. A missing
							// status, a reply that does not parse, or no connection all return
							// false.
							if(status != null && status.longValue() == 0){
								return true;
							}
						}
					}
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
			}						
		}
		return false;
	}
	
	public boolean clearCached(String type){
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			// The type is passed in the id parameter of the clear command.
			url = String.format("fastCall?command=cache&cmd=clear&id=%s", type);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
					if(content != null){
						HashMap jsonMap = (HashMap) JSONValue.parse(content);
						if(jsonMap != null){
							Long status = (Long)jsonMap.get("status");
							if(status != null && status.longValue() == 0){
								return true;
							}
						}
					}
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
			}						
		}
		return false;
	}
	
	public AudioList getCachedTracks(int offset, int count){
		AudioList tracks = null;
		String type = "cached";
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list&type=%s&offset=%d&count=%d&dl=%s",
					type, offset, count, "full");
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				// Parsing runs outside the try, so content stays null if the proxy call threw. A
				// reply that is not a JSON object, a non-numeric cp_type or a field of the wrong
				// type throws out to the caller instead of reaching handleProxyError.
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						ArrayList<HashMap<String, Object>> jsonTracks = (ArrayList<HashMap<String, Object>>)jsonMap.get("tracks");
						if(jsonTracks != null && jsonTracks.size() > 0){
							// Unlike getTracksById and getTracks, an empty or missing "tracks"
							// array yields null rather than an empty list.
							tracks = new AudioList();
							
							tracks.b = (Long)jsonMap.get("total");
							tracks.a = (Long)jsonMap.get("count");
							
							Audio track;
							for (HashMap<String, Object> jsonTrack : jsonTracks) {
								track = new Audio();
								track.J= String.valueOf(jsonTrack.get("id"));
								track.N = (String)jsonTrack.get("title");
								track.c= (String)jsonTrack.get("artist");
								track.b = (String)jsonTrack.get("album");
								String cp_type = (String)jsonTrack.get("cp_type");
								// A missing or empty cp_type gives L = -1. That matches neither
								// 1205 nor 1207, so cp_id is copied as is.
								if(cp_type != null && !cp_type.equals("")){
									track.L = Integer.parseInt(cp_type);
								}else{
									track.L = -1;
								}
								if(track.L == 1205){
									String cp_id = (String)jsonTrack.get("cp_id");
									if(cp_id != null){
										String parm = "lcode=";
										int begin = parm.length();
										int end = cp_id.indexOf('&');
										// Assumes cp_id begins with "lcode=", so the code is read
										// from index 6 up to the first '&'. For
										// "lcode=ab12&itemcode=x9", K becomes "ab12" and A becomes
										// "x9". With no '&', or nothing between the prefix and it,
										// K stays unset.
										if(end > begin){
											track.K= cp_id.substring(begin, end);
										}
										parm = "&itemcode=";
										int temp = cp_id.indexOf(parm);
										// A is set only when "&itemcode=" appears after the first
										// character, and it takes everything after that marker to
										// the end of cp_id.
										if(temp > 0){
											track.A= cp_id.substring(temp+parm.length());
										}
									}
								}else{
									track.K= (String)jsonTrack.get("cp_id");
								}
								track.f = (String)jsonTrack.get("lyrics");
								// Pictures are appended in the order picture, picture1, picture2,
								// and missing ones are skipped. An index in e therefore does not
								// tell which field the picture came from.
								String picUri = (String)jsonTrack.get("picture");
								if(picUri != null) {
									track.e.add(picUri);
								}
								picUri = (String)jsonTrack.get("picture1");
								if(picUri != null) {
									track.e.add(picUri);
								}
								picUri = (String)jsonTrack.get("picture2");
								if(picUri != null) {
									track.e.add(picUri);
								}
								
								track.d = (String)jsonTrack.get("uri");
								// For this source type the playable address is URL-encoded after "url=".
								if(track.d != null && track.L == 1207){
									String parm = "url=";
									int temp = track.d.indexOf(parm);
									if(temp > 0){
										track.d = track.d.substring(temp+parm.length());
										if(track.d!=null && !track.d.equals("")){
											try {
												track.d = URLDecoder.decode(track.d, "utf-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
									}
								}
								// Falls back to the "url" field when "uri" is missing, or when the
								// part after "url=" is empty.
								if(track.d==null || track.d.equals("")){
									track.d = (String)jsonTrack.get("url");
								}
								
								
								track.h = (String)jsonTrack.get("status");
								// M is set to 1003 on every item built from a cache listing.
								track.M=1003;	
								tracks.d.add(track);
							}
							return tracks;
						}
					}
				}
			}						
		}
		return tracks;
	}
	
	public ArtistList getCachedArtists(int offset, int count){
		String type = "artist_cached";
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list_type&type=%s&offset=%d&count=%d",
					type, offset, count);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						Long total=(Long)jsonMap.get("total");
						ArrayList<HashMap<String, Object>> jsonValues = (ArrayList<HashMap<String, Object>>)jsonMap.get("values");
						// Null is returned when not connected, when the call fails and when the
						// page has no entries.
						if(jsonValues != null && jsonValues.size() > 0){
							ArtistList result = new ArtistList();
							Artist artistOrAlbum;
							for (HashMap<String, Object> jsonValue : jsonValues) {
								artistOrAlbum = new Artist();
								artistOrAlbum.N = (String)jsonValue.get("artist");
								String totalTrack = (String)jsonValue.get("total");
								if(totalTrack!=null){
									// Each entry's "total" arrives as a string. A non-numeric
									// value throws out of this method, because parsing sits
									// outside the try.
									artistOrAlbum.a = Integer.parseInt(totalTrack);
								}
								artistOrAlbum.M = 1003;	
								result.d.add(artistOrAlbum);
							}
							// A missing overall "total" becomes 0, while a is always the number of
							// entries read on this page.
							if(total!=null){
								result.b = total.longValue();
							}else{
								result.b = 0;
							}
							result.a = result.d.size();
							return result;
						}
					}
				}
			}						
		}
		return null;
	}
	
	public AlbumOrRadioList getCachedAlbums(int offset, int count){
		String type = "album_cached";
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list_type&type=%s&offset=%d&count=%d",
					type, offset, count);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						Long total=(Long)jsonMap.get("total");
						ArrayList<HashMap<String, Object>> jsonValues = (ArrayList<HashMap<String, Object>>)jsonMap.get("values");
						if(jsonValues != null && jsonValues.size() > 0){
							AlbumOrRadioList result = new AlbumOrRadioList();
							AlbumOrRadio albumOrRadio;
							for (HashMap<String, Object> jsonValue : jsonValues) {
								albumOrRadio = new AlbumOrRadio();
								albumOrRadio.N = (String)jsonValue.get("album");
								String totalTrack = (String)jsonValue.get("total");
								// Same string-to-int rule as the artist count: a non-numeric value
								// throws out of this method.
								if(totalTrack!=null){
									albumOrRadio.f = Integer.parseInt(totalTrack);
								}
								albumOrRadio.M = 1003;	
								result.d.add(albumOrRadio);
							}
							if(total!=null){
								result.b = total.longValue();
							}else{
								result.b = 0;
							}
							result.a = result.d.size();
							return result;
						}
					}
				}
			}						
		}
		return null;
	}
	
	public MusicSourceList getCachedMusicSources(int offset, int count){
		String type = "cp_type_cached";
		String url = null;
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			url = String.format("fastCall?command=cache&cmd=list_type&type=%s&offset=%d&count=%d",
					type, offset, count);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						Long total=(Long)jsonMap.get("total");
						ArrayList<HashMap<String, Object>> jsonValues = (ArrayList<HashMap<String, Object>>)jsonMap.get("values");
						if(jsonValues != null && jsonValues.size() > 0){
							MusicSourceList result = new MusicSourceList();
							MusicSource musicSource;
							for (HashMap<String, Object> jsonValue : jsonValues) {
								musicSource = new MusicSource();
								musicSource.N = (String)jsonValue.get("cp_type");
								String totalTrack = (String)jsonValue.get("total");
								// Same string-to-int rule as the artist count: a non-numeric value
								// throws out of this method.
								if(totalTrack!=null){
									musicSource.a = Integer.parseInt(totalTrack);
								}
								musicSource.M = 1003;	
								result.d.add(musicSource);

							}
							if(total != null){
								result.b = total.longValue();
							}else{
								result.b = 0;
							}
							result.a = result.d.size();
							return result;
						}
					}
				}
			}						
		}
		return null;
	}
	
	public AudioList getTracksByValue(String key, String value, int offset, int count){
		AudioList tracks = null;
		String url = null;
		
		String content = null;
		if(connected && systemPropertiesProxy != null) {		
			try {
				// value is URL-encoded so that '&' or '=' in it cannot split the query, while key
				// is inserted as is. If encoding fails, the raw value is sent.
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e1) {
			}
			
			url = String.format("fastCall?command=cache&cmd=list&type=%s&value=%s&offset=%d&count=%d",
					key, value, offset, count);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						ArrayList<HashMap<String, Object>> jsonTracks = (ArrayList<HashMap<String, Object>>)jsonMap.get("tracks");
						if(jsonTracks != null && jsonTracks.size() > 0){
							tracks = new AudioList();
							
							tracks.b = (Long)jsonMap.get("total");
							tracks.a = (Long)jsonMap.get("count");
							
							Audio track;
							for (HashMap<String, Object> jsonTrack : jsonTracks) {
								track = new Audio();
								track.J= String.valueOf(jsonTrack.get("id"));
								track.N = (String)jsonTrack.get("title");
								track.c= (String)jsonTrack.get("artist");
								track.b = (String)jsonTrack.get("album");
								String cp_type = (String)jsonTrack.get("cp_type");
								if(cp_type != null && !cp_type.equals("")){
									track.L = Integer.parseInt(cp_type);
								}else{
									track.L = -1;
								}
								// Same cp_id layout as in getCachedTracks: K is taken between
								// "lcode=" and the first '&', and A after "&itemcode=".
								if(track.L == 1205){
									String cp_id = (String)jsonTrack.get("cp_id");
									if(cp_id != null){
										String parm = "lcode=";
										int begin = parm.length();
										int end = cp_id.indexOf('&');
										if(end > begin){
											track.K= cp_id.substring(begin, end);
										}
										parm = "&itemcode=";
										int temp = cp_id.indexOf(parm);
										if(temp > 0){
											track.A= cp_id.substring(temp+parm.length());
										}
									}
								}else{
									track.K= (String)jsonTrack.get("cp_id");
								}
								track.f = (String)jsonTrack.get("lyrics");
								String picUri = (String)jsonTrack.get("picture");
								if(picUri != null) {
									track.e.add(picUri);
								}
								picUri = (String)jsonTrack.get("picture1");
								if(picUri != null) {
									track.e.add(picUri);
								}
								picUri = (String)jsonTrack.get("picture2");
								if(picUri != null) {
									track.e.add(picUri);
								}
								
								track.d = (String)jsonTrack.get("uri");
								// For this source type the playable address is URL-encoded after "url=".
								if(track.d != null && track.L == 1207){
									String parm = "url=";
									// Same split as in getCachedTracks: "url=" must follow at
									// least one character, and the decoded part replaces d.
									int temp = track.d.indexOf(parm);
									if(temp > 0){
										track.d = track.d.substring(temp+parm.length());
										if(track.d!=null && !track.d.equals("")){
											try {
												track.d = URLDecoder.decode(track.d, "utf-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
									}
								}
								if(track.d==null || track.d.equals("")){
									track.d = (String)jsonTrack.get("url");
								}
								
								
								track.h = (String)jsonTrack.get("status");
								track.M=1003;	
								tracks.d.add(track);
							}
							tracks.a = (long)tracks.d.size();
							return tracks;
						}
					}
				}
			}						
		}
		return null;
	}
	
	public boolean addToCache(String uri){
		String url = null;
		String content = null;
		
		if(connected && systemPropertiesProxy != null) {		
			try {
				// uri is URL-encoded for the same reason: a uri with its own query string would
				// otherwise be cut at its first '&'.
				uri = URLEncoder.encode(uri, "utf-8");
			} catch (UnsupportedEncodingException e1) {
			}
			
			url = String.format("fastCall?command=cache&cmd=add&uri=%s", uri);
			if(url != null){
				try {
					content = systemPropertiesProxy.syncGetString(url);
				} catch(Exception e){
					handleProxyError(systemPropertiesProxy, e);
				} 				
				
				if(content != null){
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						Long status = (Long)jsonMap.get("status");
						if(status != null && status.longValue() == 0){
							return true;
						}
					}
				}
			}						
		}
		return false;
	}
	
	public void setWifiSwitchMode(int mode){
		if(connected && systemPropertiesProxy != null){
			try {
				systemPropertiesProxy.syncSetString("wifi_switch_mode", String.valueOf(mode));
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 			
		}
	}
	
	/**
	 * Returns -1 when not connected, when the property is missing and when it is not a number.
	 * With isPassive set, a proxy failure is not passed to handleProxyError.
	 */
	public int getNetworkMode(boolean isPassive){
		int networkMode = -1;
		if(connected && systemPropertiesProxy != null) {				
			try {
				String content = systemPropertiesProxy.syncGetString("network_mode");
				if(content == null){
					return networkMode;
				}
				try {
					networkMode = Integer.parseInt(content);
				} catch (Exception e) {
				}
			} catch(Exception e) {
				if(!isPassive){
					handleProxyError(systemPropertiesProxy, e);
				}
			} 
		}
		return networkMode;
	}
	
	public SoundWifiConfig getWifiConfig(){
		SoundWifiConfig wifiConfig = null;
		if(connected && systemPropertiesProxy != null){
			try {
				String content = systemPropertiesProxy.syncGetString("wifi_config_params");
				if(content != null){
					// The config object is created before parsing. A reply that is not a JSON
					// object therefore yields an empty config. A non-numeric network_mode goes to
					// the catch, and the object is still returned with the fields set before that
					// point.
					wifiConfig = new SoundWifiConfig();
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						String str = (String)jsonMap.get("network_mode");
						if(str != null){
							wifiConfig.a= Integer.parseInt(str);
						}
						// The ssid under key "1" goes to d, and the ssid and key_mgmt under key
						// "2" go to b and c.
						HashMap jsonMap0in1 = (HashMap)jsonMap.get("1");
						if(jsonMap0in1!= null){
							wifiConfig.d= (String)jsonMap0in1.get("ssid");
						}
						HashMap jsonMap1in2 = (HashMap)jsonMap.get("2");
						if(jsonMap1in2!= null){
							wifiConfig.b= (String)jsonMap1in2.get("ssid");
							wifiConfig.c= (String)jsonMap1in2.get("key_mgmt");
						}
					}
				}
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 	
		}
		return wifiConfig;
	}
	
	public SoundStoreInfo getSoundStoreInfo2() {
		SoundStoreInfo soundStorageInfo = null;
		if(connected && systemPropertiesProxy != null){
			try {
			    String content = systemPropertiesProxy.syncGetString("media_store_status");
				if(content != null){
					Log.i(TAG, "MiSoundService=====getSoundStoreInfo()==media_store_status=" +content); 
					// As in getWifiConfig, an empty but non-null result means the reply was not a
					// JSON object. A non-numeric field stops filling at that point, and the partly
					// filled object is returned.
					soundStorageInfo = new SoundStoreInfo();
					HashMap jsonMap = (HashMap) JSONValue.parse(content);
					if(jsonMap != null){
						String str = (String)jsonMap.get("total");
						if(str != null){
							soundStorageInfo.a= Long.parseLong(str);
						}
						str = (String)jsonMap.get("used");
						if(str != null){
							soundStorageInfo.b= Long.parseLong(str);
						}
						str = (String)jsonMap.get("used_percent");
						if(str != null){
							soundStorageInfo.c= Integer.parseInt(str);
						}
					}
				}
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 	
		}
		return soundStorageInfo;
	}
	
	public boolean isSmartChatEnabled(){
		boolean isOn = false;
		if(connected && systemPropertiesProxy != null) {
			try {
				String s = systemPropertiesProxy.syncGetString("RsvpTechSmartChat");
				// Same rule as the cache switch: anything but exactly "on" reads as disabled.
				isOn = "on".equals(s);
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 
		}
		return isOn;
	}

	public void setSmartChatEnabled(boolean enabled){
		if(connected && systemPropertiesProxy != null) {
			try {
				String s = enabled ? "on" : "off";
				systemPropertiesProxy.syncSetString("RsvpTechSmartChat", s);
			} catch(Exception e) {
				handleProxyError(systemPropertiesProxy, e);
			} 
		}
	}
}
