package com.mi.umi.controlpoint;

import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.DownloadState;
import com.mi.umi.controlpoint.data.aidl.MetadataParser;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundEffect;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.utils.DeviceUtils;
import com.mi.umi.controlpoint.utils.XmlNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgRenderingControl1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComAlarmClock1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.core.ControlPointStack;
import org.seamless.xml.ParserException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class ControlPointManager
{
	private static final String TAG = ControlPointManager.class.getSimpleName();
	
	private MiSoundService service = null;
	
	private boolean initialized = false;
	public boolean connected = false;
	
	private byte[] targetLock = new byte[0];
	
	private HashMap<String, SoundServiceListener> listeners = new HashMap<String, SoundServiceListener>();
	private ControlPointStack controlPointStack = null;	
	private String updateState = "update_noupdate_state";				//设备升级状态
	
	private byte[] devicesLock = new byte[0];	
	private HashMap<String, DeviceRecord> deviceRecords = new HashMap<String, DeviceRecord>();
	private byte[] listenerLock = new byte[0];
	
	private DeviceRecord currentDevice = null;
	private CpProxyUpnpOrgAVTransport1 avTransportProxy = null;
	private CpProxyUpnpOrgRenderingControl1 renderingControlProxy = null;
	private CpProxyUpnpOrgContentDirectory1 contentDirectoryProxy = null;
	public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy = null;
	public CpProxyXiaomiComAlarmClock1 alarmClockProxy = null;
	
	private class DeviceRecord {
		public CpDevice primaryDevice = null;
		public CpDevice secondaryDevice = null;
		public CpDevice tertiaryDevice = null;

		public String deviceName = null;
		public SoundDevice soundDevice = null;
	}
	
	private IPropertyChangeListener networkShareListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mNetworkShareChangeListener.notifyChange()===============================");
		}
	};
	
	// Hands the AV transport LastChange event over to the property change thread
	private IPropertyChangeListener lastChangeListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(TAG, "MiSoundService mLastChangeListener.notifyChange()===============================");
			if(propertyChangeThread != null) {
				propertyChangeThread.postMessage(19);
			}
		}
	};
	
	private ParserPool parserPool = null;
	private long avSystemUpdateId = 0;
	private long avSystemUpdateTime = 0;
	private long lastCdsUpdateId = 0;
	private long lastAlarmTime = 0;
	private long propSystemUpdateId = 0;
	private long lastPropUpdateTime = 0;
	
	private Handler handler = null;
	
	private class PropertyChangeHandleThread extends Thread
	{
		private byte[] lock = new byte[0];
		private boolean running = false;
		private LinkedBlockingQueue<Integer> messageQueue = new LinkedBlockingQueue<Integer>();

		@Override
		public void run()
		{
	        Log.i(TAG, "PropertyChangeHandleThread->run()=========start work!");
	        
			String previousSrc = null;
			int previousChannel = 0;
			String previousChannelName = null;
			
	        while (true)
	        {
	        	//检查线程状态
	        	synchronized(lock) {
	        		if (!running) {
	        			Log.i(TAG, "PropertyChangeHandleThread->run(): mThreadRunning=" + running + " and Exit"); 

	        			break;
	        		}
	        	}
				
	        	if(messageQueue != null) {        	
					int msg = -1;
					try {
						msg = messageQueue.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	        	
		        	
		        	Log.i(TAG, "PropertyChangeHandleThread->run()========Handle Msg: " + msg);
		        	
		        	switch(msg) {
		        	case 19: {
		        		if(avTransportProxy != null) {
				        	String propertiesXML = null;
				        	try {
				        		propertiesXML = avTransportProxy.getPropertyLastChange();
							} catch (Exception e) {
								handleProxyException(avTransportProxy, e);
							}
				        	if(propertiesXML != null && propertiesXML.length() > 0) {
				        		PlayState playState = new PlayState();
				                try {
				        	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				        	        DocumentBuilder db = null;
				        	        db = dbf.newDocumentBuilder();
				        	        Document dom = null;
				        	        dom = db.parse(new ByteArrayInputStream(propertiesXML.getBytes()));
				        			if(dom != null) {
				        				XmlNode xmlParser = XmlNode.fromDocument(dom);
				        				if(xmlParser != null) {
				        					//AV Transport部分
				        					XmlNode stateXMLRoot =
				        							xmlParser.getChild("Event");             //事件标签
				        					XmlNode stateXML =
				        							stateXMLRoot.getChild("InstanceID");		//实例ID标签
				        					XmlNode transportState =
				        							stateXML.getChild("TransportState");	//走带状态标签
				        					playState.transportState = transportState.getAttribute("val");
				        					if(playState != null) {
				        						if("PAUSED_PLAYBACK".equals(playState.transportState)
				        								|| "STOPPED".equals(playState.transportState)) {
				        							handler.removeMessages(1);
				        						} else if("PLAYING".equals(playState.transportState)
				        								|| "TRANSITIONING".equals(playState.transportState)) {
				        							handler.removeMessages(1);
				        							handler.sendEmptyMessageDelayed(1, 1000L);
				        						}
				        					}
				        					XmlNode playMode =
				        							stateXML.getChild("CurrentPlayMode");
				        					playState.playMode = playMode.getAttribute("val");
				        					long numTracks = Long.parseLong(
				        							stateXML.getChild("NumberOfTracks").getAttribute("val"));
				        					if(numTracks > Integer.MAX_VALUE)
				        						playState.trackCount = Integer.MAX_VALUE;
				        					else
				        						playState.trackCount = (int)numTracks;
				        					long currTrack = Long.parseLong(stateXML.getChild("CurrentTrack").getAttribute("val"));
				        					
				        					if(currTrack > Integer.MAX_VALUE)
				        						playState.currentTrack = Integer.MAX_VALUE;
				        					else
				        						playState.currentTrack = (int)currTrack;
				        					playState.transport = stateXML.getChild("mi:Transport").getAttribute("val");
				        					playState.playlistUri = stateXML.getChild("mi:playlist_transport_uri").getAttribute("val");
				        		        	if("x-mi://sys/cache".equals(playState.playlistUri)) {
				    			                playState.playlistUri = "x-mi://sys/playlist?id=-10";
				                        		previousSrc = null;
				                        		previousChannel = 0;
				                        		previousChannelName = null;
				        		        	} else if(!"PLAYLIST".equals(playState.transport)) {
				                        		previousSrc = null;
				                        		previousChannel = 0;
				                        		previousChannelName = null;
				        		        	} else if(playState.playlistUri != null
				        		        			&& (previousSrc == null || !previousSrc.equals(playState.playlistUri))) {
				        		        		previousSrc = playState.playlistUri;
				        		        		previousChannel = 0;
				        		        		try {
				    		        		       	int index = playState.playlistUri.lastIndexOf('=');
				    		        		        if(index <= 0 || index+1 >= playState.playlistUri.length()) {
				    		        		        	previousChannelName = null;
				    		        		        	previousChannel = 0;
				    		        		        } else {
				    		        					String previousChannelId = "PL:" + playState.playlistUri.substring(index+1);
				    		        					Playlist previousPlaylist = null;
				    		        					synchronized(listenerLock) {
				    		        						Collection<SoundServiceListener> serviceListeners = listeners.values();
				    		        						if(serviceListeners != null) {
				    		        							String className = MiSoundManager.class.getSimpleName();
				    		        							for(SoundServiceListener listener : serviceListeners) {
				    		        								if(listener != null && className.equals(listener.getName())) {
				    		        									try {
				    		        										previousPlaylist = listener.getPlaylist(previousChannelId);
				    		        									} catch (RemoteException e) {
				    		        										e.printStackTrace();
				    		        										previousPlaylist = null;
				    		        									}
				    		        									break;
				    		        								}
				    		        							}
				    		        						}
				    		        					}
				    		        					if(previousPlaylist == null)
				    		        						previousPlaylist = findPlaylist(previousChannelId);
				    		        					if(previousPlaylist == null) {
				    		        						previousChannelName = null;
				    		        						previousChannel = 0;
				    		        					} else if("radio".equals(previousPlaylist.type)) {
				    		        						previousChannel = 1;
				    		        						previousChannelName = previousPlaylist.coverUrl;
				    		        					} else {
				    		        						previousChannel = 0;
				    		        						previousChannelName = null;
				    		        					}
				    		        				}
				        		        		} catch(Exception e) {
				        		        			previousChannelName = null;
				        		        			throw e;
				        		        		}
				        		        	}
				        		        	
				        					XmlNode CMRoot = stateXML;//mi:SystemUpdateId 在InstanceID标签内
				        					String systemUpdateId = CMRoot.getChild("mi:SystemUpdateId").getAttribute("value");
				        					if(systemUpdateId != null) {
				        						avSystemUpdateId = Long.parseLong(systemUpdateId);
				        						avSystemUpdateTime = System.currentTimeMillis();
				        					}
				        		        	//RelativeTimePosition 当前播放时间
				        		        	String relativeTimePosition = CMRoot.getChild("RelativeTimePosition").getAttribute("val");
				        		        	if(relativeTimePosition != null) {
				        		        		String[] position = relativeTimePosition.split(":");
				        		        		if(position != null && position.length == 3) {
				        		        			int seconds1 = Integer.parseInt(position[0])*3600;
				        		        			int seconds2 = Integer.parseInt(position[1])*60;
				        		        			int seconds3 = Integer.parseInt(position[2]);
				        		        			playState.position = seconds1+seconds2+seconds3;
				        		        		}
				        		        	}
				        		        	//CurrentTrackDuration 当前歌曲总时长
				        		        	String duration = CMRoot.getChild("CurrentTrackDuration").getAttribute("val");
				        		        	if(duration != null) {
				        		        		String[] durations = duration.split(":");
				        		        		if(durations != null && durations.length == 3) {
				        		        			int seconds1 = Integer.parseInt(durations[0])*3600;
				        		        			int seconds2 = Integer.parseInt(durations[1])*60;
				        		        			int seconds3 = Integer.parseInt(durations[2]);
				        		        			playState.duration = seconds1+seconds2+seconds3;
				        		        		}
				        		        	}
				        		        	String currentMetaData = CMRoot.getChild("CurrentTrackMetaData").getAttribute("val");
				        		        	if(currentMetaData != null && currentMetaData.length() > 0) {
				        		        		org.a.a.b.b.b_2 didlContent = null;
				        		        		org.a.a.b.a.a_2 parser = parserPool.obtain();
					        		        	if(parser != null) {
					        		        		try {
					        		        			didlContent = parser.a(currentMetaData);
					        		        		} catch (ParserException e) {
					        		        			e.printStackTrace();
					        		        		} catch (XmlPullParserException e) {
					        		        			e.printStackTrace();
					        		        		} catch (Exception e) {
					        		        			e.printStackTrace();
					        		        		} finally {
					        		        			parserPool.release(parser);
					        		        		}
									                if(didlContent != null)
									                {
									                	List<org.a.a.b.b.b.e> itemList = didlContent.b();
									                	if(itemList != null && itemList.size() > 0) {
											            	for(org.a.a.b.b.b.e item : itemList) {
											            		if(item != null) {
											            			Audio audio = new Audio();
											            			audio.id = item.a();
											            			audio.title = item.c();					//音频标题，歌曲名称
											            			if(audio.title != null) {
											            				audio.title = audio.title.replace("&amp;", "&");
											            			}
											            			if(item instanceof org.a.a.b.b.b.g) {
											            				org.a.a.b.b.f[] artists = ((org.a.a.b.b.b.g)item).l();
											            				if(artists != null && artists.length > 0) {
											            					audio.artist = "";	
											            					for(org.a.a.b.b.f artist : artists) {
											            						audio.artist = audio.artist + artist.a() + ",";
											            					}
											            					if(audio.artist.length() > 0) {
											            						audio.artist = audio.artist.substring(0, audio.artist.length()-1);
											            					}
											            				} else {
											            					audio.artist = service.getString(R.string.unknown); 
											            				}
											            				if(audio.artist != null && audio.artist.contains("&amp;")) {
											            					audio.artist = audio.artist.replace("&amp;", "&");
											            				}									                				
											            			}
											            			
											            			List<org.a.a.b.b.c.b> didlPropertyList = item.i();
											            			if(didlPropertyList != null && didlPropertyList.size() > 0) {
											            				for(org.a.a.b.b.c.b didlProperty : didlPropertyList) {
											            					String attributeName = didlProperty.b();
											            					if("albumArtURI".equals(attributeName)) {
											            						URI uri = (URI)didlProperty.a();
											            						if(uri != null)
											            							audio.albumArtUris.add(uri.toString());
											            					} else if("lyricsURI".equals(attributeName)) {
											            						URI uri = (URI)didlProperty.a();
											            						if(uri != null)
											            							audio.lyricsUri = uri.toString();
											            					} else if("album".equals(attributeName)) {
											            						audio.album = (String)didlProperty.a();
											            					} else if("status".equals(attributeName)) {
											            						audio.status = (String)didlProperty.a();
											            					}
											            				}
											            			}
											            			
											            			List<org.a.a.b.b.i> resourceList = item.g();
											            			if(resourceList != null && resourceList.size() > 0) {
											            				org.a.a.b.b.i resource = resourceList.get(0);
											            				if(resource != null) {
											            					audio.url = resource.l();
											            				}
											            	        }
											            			
											            			// A radio channel without cover art falls back to the channel's cover
											            			if(audio.albumArtUris.size() == 0 && previousSrc != null
											            					&& previousChannel != 0 && previousChannelName != null) {
											            				audio.albumArtUris.add(previousChannelName);
											            			}
											            			playState.audio = audio;
											            			break;
											            		}
											            	}
									                	}
										            } else {
									            		Map<String, Object> map = (Map<String, Object>)JSONValue.parse(currentMetaData);
									            		if(map != null) {
									            			Audio audio = new Audio();
									            			audio.id = "";
									            			audio.songId = (String)map.get("songID");
									            			JSONArray resources = (JSONArray)map.get("trackURIs");
									            			if(resources != null && resources.size() > 0) {
									            				audio.url = (String)resources.get(0);
									            			}
									            			audio.album = (String)map.get("album");
									            			audio.albumArtUris.add((String)map.get("albumArtURI"));
									            			audio.artist = (String)map.get("creator");
									            			if(audio.artist != null && audio.artist.contains("&amp;")) {
									            				audio.artist = audio.artist.replace("&amp;", "&");
									            			}
									            			audio.title = (String)map.get("title");
									            			if(audio.title != null && audio.title.contains("&amp;")) {
									            				audio.title = audio.title.replace("&amp;", "&");
									            			}
									            			playState.audio = audio;
									            		}
										            }
			        		        			}
				        		        		if(playState.audio == null) {
				        		        			playState.audio = MetadataParser.parseAudio(currentMetaData);
				        		        		}
				        		        	}
				        		        	
				        		        	// Without usable track metadata an AVT source is described by its media info
				        		        	if((playState.audio == null || playState.audio.title == null)
				        		        			&& "AVT".equals(playState.transport) && avTransportProxy != null) {
				        		        		try {
				        		        			CpProxyUpnpOrgAVTransport1.GetMediaInfo mediaInfo = avTransportProxy.syncGetMediaInfo(0L);
				        		        			if(mediaInfo != null) {
				        		        				String uriMetaData = mediaInfo.getCurrentURIMetaData();
				        		        				if(uriMetaData != null) {
				        		        					org.a.a.b.b.b_2 didlContent = null;
				        		        					org.a.a.b.a.a_2 parser = parserPool.obtain();
				        		        					if(parser != null) {
				        		        						try {
				        		        							didlContent = parser.a(uriMetaData);
				        		        						} catch (ParserException e) {
				        		        							e.printStackTrace();
				        		        						} catch (XmlPullParserException e) {
				        		        							e.printStackTrace();
				        		        						} catch (Exception e) {
				        		        							e.printStackTrace();
				        		        						} finally {
				        		        							parserPool.release(parser);
				        		        						}
				        		        						if(didlContent != null) {
				        		        							List<org.a.a.b.b.b.e> itemList = didlContent.b();
				        		        							if(itemList != null && itemList.size() > 0) {
				        		        								for(org.a.a.b.b.b.e item : itemList) {
				        		        									if(item != null) {
				        		        										Audio audio = new Audio();
				        		        										audio.id = item.a();
				        		        										audio.title = item.c();					//音频标题，歌曲名称
				        		        										if(audio.title != null) {
				        		        											audio.title = audio.title.replace("&amp;", "&");
				        		        										}
				        		        										if(item instanceof org.a.a.b.b.b.g) {
				        		        											org.a.a.b.b.f[] artists = ((org.a.a.b.b.b.g)item).l();
				        		        											if(artists != null && artists.length > 0) {
				        		        												audio.artist = "";
				        		        												for(org.a.a.b.b.f artist : artists) {
				        		        													audio.artist = audio.artist + artist.a() + ",";
				        		        												}
				        		        												if(audio.artist.length() > 0) {
				        		        													audio.artist = audio.artist.substring(0, audio.artist.length()-1);
				        		        												}
				        		        											} else {
				        		        												audio.artist = service.getString(R.string.unknown);
				        		        											}
				        		        											if(audio.artist != null && audio.artist.contains("&amp;")) {
				        		        												audio.artist = audio.artist.replace("&amp;", "&");
				        		        											}
				        		        										}
				        		        										
				        		        										List<org.a.a.b.b.c.b> didlPropertyList = item.i();
				        		        										if(didlPropertyList != null && didlPropertyList.size() > 0) {
				        		        											for(org.a.a.b.b.c.b didlProperty : didlPropertyList) {
				        		        												String attributeName = didlProperty.b();
				        		        												if("albumArtURI".equals(attributeName)) {
				        		        													URI uri = (URI)didlProperty.a();
				        		        													if(uri != null)
				        		        														audio.albumArtUris.add(uri.toString());
				        		        												} else if("lyricsURI".equals(attributeName)) {
				        		        													URI uri = (URI)didlProperty.a();
				        		        													if(uri != null)
				        		        														audio.lyricsUri = uri.toString();
				        		        												} else if("album".equals(attributeName)) {
				        		        													audio.album = (String)didlProperty.a();
				        		        												} else if("status".equals(attributeName)) {
				        		        													audio.status = (String)didlProperty.a();
				        		        												}
				        		        											}
				        		        										}
				        		        										
				        		        										List<org.a.a.b.b.i> resourceList = item.g();
				        		        										if(resourceList != null && resourceList.size() > 0) {
				        		        											org.a.a.b.b.i resource = resourceList.get(0);
				        		        											if(resource != null) {
				        		        												audio.url = resource.l();
				        		        											}
				        		        										}
				        		        										playState.audio = audio;
				        		        										break;
				        		        									}
				        		        								}
				        		        							}
				        		        						}
				        		        					}
				        		        					if(playState.audio == null) {
				        		        						playState.audio = MetadataParser.parseAudio(currentMetaData);
				        		        					}
				        		        				}
				        		        			}
				        		        		} catch (Exception e) {
				        		        			handleProxyException(avTransportProxy, e);
				        		        		}
				        		        	}
				        				}
				        			}
				                } catch(SAXException e) {
									e.printStackTrace();
								} catch(IOException e) {
									e.printStackTrace();
								} catch(ParserConfigurationException e) {
									e.printStackTrace();
								} catch(Exception e) {
									e.printStackTrace();
								}
				                
				                service.notifyRemote("RemoteManager", "onLastChangeChanged", playState.transportState);
	        		        	synchronized(listenerLock) {
	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
	        		                if(serviceListeners != null) {
	        		                    for(SoundServiceListener listener : serviceListeners) {
	        		                    	if(listener != null) {
	        		                    		try {
	        		                    			listener.onPlayStateChanged(playState);
	        		                    		} catch (RemoteException e) {
	        		                    			e.printStackTrace();
	        		                    		}
	        		                    	}
	        		                    }
	        		                }
	        		        	}
				        	}
		        		}
		        	} break;
		        	case 17:
		        	{
		        		if(systemPropertiesProxy != null) {
		    	        	String propertiesXML = null;
		    	        	try {
		    	        		propertiesXML = systemPropertiesProxy.getPropertyLastChange();
							} catch (Exception e) {
								handleProxyException(systemPropertiesProxy, e);
							}
		    	        	if(propertiesXML != null && propertiesXML.length() > 0) {
		    	                try {
		    	        	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    	        	        DocumentBuilder db = null;
		    	        	        db = dbf.newDocumentBuilder();
		    	        	        Document dom = null;
		    	        	        dom = db.parse(new ByteArrayInputStream(propertiesXML.getBytes()));
		    	        			if(dom != null) {
		    	        				XmlNode xmlParser = XmlNode.fromDocument(dom);
		    	        				if(xmlParser != null) {
		    	        					XmlNode stateXMLRoot =
		    	        							xmlParser.getChild("Event");             //事件标签
		    	        					XmlNode CMRoot =
		    	        							stateXMLRoot.getChild("mi:SystemUpdateId");
		    	        					
		    	        					String systemUpdateID = CMRoot.getAttribute("Value");
		    	        					if(systemUpdateID != null) {
		    				        			propSystemUpdateId = Long.parseLong(systemUpdateID);
		    				        			lastPropUpdateTime = System.currentTimeMillis();
		    	        					}
					        		
		    	        					XmlNode xmlParser2 =
		    	        							stateXMLRoot.getChild("SystemProperty");
		    	        					if(xmlParser2 != null) {
		    	        						String property = xmlParser2.getAttribute("Name");
		    	        				        if("transport_channel".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	if(currentValue != null) {
		    	        				        		synchronized(listenerLock) {
		    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        	        		                if(serviceListeners != null) {
		    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
		    	        	        		                    	try {
		    	        	        		                    		if(listener != null)
		    	        	        		                    			listener.onTransportChannelChanged(currentValue);
		    	        	        								} catch (RemoteException e) {
		    	        	        									e.printStackTrace();
		    	        	        								}
		    	        	        		                    }
		    	        	        		                }
		    	        				        		}
		    	        				        	}
		    	        				        } else if("UpdateState".equals(property)) {
		    	        				        	updateState = xmlParser2.getAttribute("Value");								//设备升级状态
		    	        				        	if(updateState != null) {
			    	        				        	synchronized(listenerLock) {
			    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
			    	        	        		                if(serviceListeners != null) {
			    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
			    	        	        		                    	try {
			    	        	        		                    		if(listener != null)
			    	        	        		                    			listener.onUpdateStateChanged(updateState);
			    	        	        								} catch (RemoteException e) {
			    	        	        									e.printStackTrace();
			    	        	        								}
			    	        	        		                    }
			    	        	        		                }
			    	        				        		}
		    	        				        	}
		    	        				        } else if("eq_param".equals(property)) {						//音效模式
		    	        				        	String param = xmlParser2.getAttribute("Value");
		    	        				        	if(param != null) {
		    	        				        		SoundEffect soundEffect = SoundEffect.parse(param);
		    	        				        		if(soundEffect != null) {
		    	        				        			synchronized(listenerLock) {
		    	        			        		        	Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        			        		        	if(serviceListeners != null) {
		    	        			        		        		for(SoundServiceListener listener : serviceListeners) {
		    	        			        		        			try {
		    	        			        		        				if(listener != null)
		    	        			        		        					listener.onSoundEffectChanged(soundEffect);
		    	        			        		        			} catch (RemoteException e) {
		    	        			        		        				e.printStackTrace();
		    	        			        		        			}
		    	        			        		        		}
		    	        			        		        	}
		    	        				        			}
		    	        				        		}
		    	        				        	}
		    	        				        } else if("mdns_connection".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================mdnsList="+currentValue);
		    	        				        	if(currentValue != null) {
		    	        				        		synchronized(listenerLock) {
		    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        	        		                if(serviceListeners != null) {
		    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
		    	        	        		                    	try {
		    	        	        		                    		if(listener != null)
		    	        	        		                    			listener.onMdnsConnectionChanged(currentValue);
		    	        	        									} catch (RemoteException e) {
		    	        	        										e.printStackTrace();
		    	        	        									}
		    	        	        								}
		    	        	        		                }
		    	        				        		}
		    	        				        	}
		    	        				        } else if("usb_status".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================usbStatus="+currentValue);
		    	        				        	if(currentValue != null) {
		    	        				        		synchronized(listenerLock) {
		    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        	        		                if(serviceListeners != null) {
		    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
		    	        	        		                    	try {
		    	        	        		                    		if(listener != null)
		    	        	        		                    			listener.onUsbStatusChanged(currentValue);
		    	        	        									} catch (RemoteException e) {
		    	        	        										e.printStackTrace();
		    	        	        									}
		    	        	        								}
		    	        	        		                }
		    	        				        		}
		    	        				        	}
		    	        				        } else if("usb_connection".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================usbList="+currentValue);
		    	        				        	if(currentValue != null) {
		    	        				        		synchronized(listenerLock) {
		    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        	        		                if(serviceListeners != null) {
		    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
		    	        	        		                    	try {
		    	        	        		                    		if(listener != null)
		    	        	        		                    			listener.onUsbConnectionChanged(currentValue);
		    	        	        									} catch (RemoteException e) {
		    	        	        										e.printStackTrace();
		    	        	        									}
		    	        	        								}
		    	        	        		                }
		    	        				        		}
		    	        				        	}
		    	        				        } else if("aux_status".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================auxStatus="+currentValue);
		    	        				        	if(currentValue != null) {
		    	        				        		synchronized(listenerLock) {
		    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
		    	        	        		                if(serviceListeners != null) {
		    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
		    	        	        		                    	try {
		    	        	        		                    		if(listener != null)
		    	        	        		                    			listener.onAuxStatusChanged(currentValue);
		    	        	        									} catch (RemoteException e) {
		    	        	        										e.printStackTrace();
		    	        	        									}
		    	        	        								}
		    	        	        		                }
		    	        				        		}
		    	        				        	}
		    	        				        } else if("DeviceName".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()===============================deviceName="+currentValue);
		    	        				        	if(currentValue != null) {
		    	        	                           	CpDevice device = null;
		    	        	                           	synchronized(targetLock) {
		    	        	                           		if(currentDevice != null) {
		    	        	                           			currentDevice.deviceName = currentValue;
		    	        	                                	device = currentDevice.primaryDevice;
		    	        	                           		}
		    	        	                           	}
		    	        	                           	if(device != null) {
			    	        	                           	String udn = device.getUdn();
			    	        	                           	synchronized(listenerLock) {
			    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
			    	        	        		                if(serviceListeners != null) {
			    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
			    	        	        		                    	try {
			    	        	        		                    		if(listener != null)
			    	        	        		                    			listener.onDeviceNameChanged(udn, currentValue);
			    	        	        									} catch (RemoteException e) {
			    	        	        										e.printStackTrace();
			    	        	        									}
			    	        	        								}
			    	        	        		                }
			    	        	        		            }
		    	        	                           		SoundDevice renderingDevice = DeviceUtils.toSoundDevice(device);
		    	        	                           		if(renderingDevice != null) {
		    	        	                           			renderingDevice.name = currentValue;
		    	        	    	    		            	try {
		    	        	    	    		            		DatabaseManager manager = new DatabaseManager(service);
		    	        	    	    		            		manager.updateDeviceName(renderingDevice.udn, renderingDevice.name);
		    	        	    	    		            		manager.close();
		    	        	    	    		            	} catch (Exception e) {}
			    	        	                           	}
		    	        	                           	}
		    	        				        	}
		    	        				        } else if("cache_status".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	if(currentValue != null) {
		    	        				        		Map<String, Object> result = (Map<String, Object>) JSONValue.parse(currentValue);
		    	        				        		if(result != null) {
		    	        				        			DownloadState downloadState = new DownloadState();
		    	        				        			
		    	        				        			Long localFiles = (Long) result.get("cached");
		    	        				        			if(localFiles != null)
		    	        				        				downloadState.cachedCount = localFiles.intValue();
		    	        				        			
		    	        				        			int unavailableFiles = 0;
		    	        				        			localFiles = (Long) result.get("cacherr");
		    	        				        			if(localFiles != null)
		    	        				        				unavailableFiles = localFiles.intValue();
		    	        				        			localFiles = (Long) result.get("caching");
		    	        				        			if(localFiles != null)
		    	        				        				unavailableFiles += localFiles.intValue();
		    	        				        			downloadState.pendingCount = unavailableFiles;
		    	        				        			
		    	        				        			localFiles = (Long) result.get("total");
		    	        				        			if(localFiles != null)
		    	        				        				downloadState.totalCount = localFiles.intValue();
		    	        				        			
		    	        				        			localFiles = (Long) result.get("current");
		    	        				        			if(localFiles != null)
		    	        				        				downloadState.current = localFiles.longValue();
		    	        				        			
		    	        				        			localFiles = (Long) result.get("progress");
		    	        				        			if(localFiles != null)
		    	        				        				downloadState.progress = localFiles.intValue();
		    	        				        			
		    	        				        			localFiles = (Long) result.get("status");
		    	        				        			if(localFiles != null)
		    	        				        				downloadState.status = localFiles.intValue();
		    	        				        			
		    	        				        			String displayStatus = (String) result.get("event_type");
		    	        				        			if(displayStatus != null && displayStatus.equals("progress"))
		    	        				        				downloadState.inProgress = true;
		    	        				        			else
		    	        				        				downloadState.inProgress = false;
		    	        				        			
		    				                				synchronized(listenerLock) {
		    				                					Collection<SoundServiceListener> listenerList = listeners.values();
		    				                					if(listenerList != null) {
		    				                						for(SoundServiceListener listener : listenerList) {
		    				                							try {
		    				                								if(listener != null)
		    				                									listener.onDownloadStateChanged(downloadState);
		    				                							} catch (RemoteException e) {
		    				                								e.printStackTrace();
		    				                							}
		    				                						}
		    				                					}
		    				                				}
		    	        				        		}	
		    	        				        	}
		    	        				        } else if("wifi_switch_mode".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	Log.i(TAG, "MiSoundService mSystemPropertyChangeListener.notifyChange()=========wifi_switch_mode:jsonData="+currentValue);
		    	        				        	if(currentValue != null && currentValue.equals("1")) {
		    	        				        		if(currentDevice != null && currentDevice.primaryDevice != null) {
		    	        				        			String udn = currentDevice.primaryDevice.getUdn();
		    	        				        			synchronized (devicesLock) {
		    	        				        				if(deviceRecords.containsKey(udn)) {
		    	        				        					DeviceRecord deviceRecord = deviceRecords.get(udn);
		    	        				        					if(deviceRecord != null) {
	    	        				        							if(deviceRecord.primaryDevice != null) {
	    	        				        								deviceRecord.primaryDevice.removeRef();
	    	        				        							}
	    	        				        							deviceRecord.primaryDevice = null;
	    	        				        							deviceRecord.deviceName = null;
	    	        				        							if(deviceRecord.secondaryDevice != null) {
	    	        				        								deviceRecord.secondaryDevice.removeRef();
	    	        				        							}
	    	        				        							deviceRecord.secondaryDevice = null;
	    	        				        							if(deviceRecord.tertiaryDevice != null) {
	    	        				        								deviceRecord.tertiaryDevice.removeRef();
	    	        				        							}
	    	        				        							deviceRecord.tertiaryDevice = null;
		    	        				        					}
		    	        				        					deviceRecords.remove(udn);
		    	        				        				}
		    	        				        			}
		    	        				        		}
		    	        				        		
		    	        				        		updateConnection(false, -7);
		    	        				        		
			    	        				        	synchronized(listenerLock) {
			    	        	        		                Collection<SoundServiceListener> serviceListeners = listeners.values();
			    	        	        		                if(serviceListeners != null) {
			    	        	        		                    for(SoundServiceListener listener : serviceListeners) {
			    	        	        		                    	if(listener != null) {
			    	        	        		                    		try {
			    	        	        		                    			listener.onSwitchDevices();
			    	        	        		                    			listener.onDisconnected();
			    	        	        		                    		} catch (RemoteException e) {
			    	        	        		                    			e.printStackTrace();
			    	        	        		                    		}
			    	        	        		                    	}
			    	        	        		                    }
			    	        	        		                }
			    				        		}
		    	        				        	}
		    	        				        } else if("TipVoiceVolumeTest".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	if(currentValue != null && !"".equals(currentValue)) {
		    	        				        		int index = 0;
		    	        				        		try{
		    	        				        			index = Integer.parseInt(currentValue);
		    	        				        			synchronized(listenerLock) {
			    	        			        		        	Collection<SoundServiceListener> serviceListeners = listeners.values();
			    	        			        		        	if(serviceListeners != null) {
			    	        			        		        		for(SoundServiceListener listener : serviceListeners) {
			    	        			        		        			try {
			    	        			        		        				if(listener != null)
			    	        			        		        					listener.onTipVoiceVolumeTest(index);
			    	        			        		        			} catch (RemoteException e) {
			    	        			        		        				e.printStackTrace();
			    	        			        		        			}
			    	        			        		        		}
			    	        			        		        	}
			    	        				        			}
		    	        				        		} catch(Exception e) {}
		    	        				        	}
		    	        				        } else if("TipVoiceVolumeBySystem".equals(property)) {	//提示音的音量跟随系统音量
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");										//提示音传输来的值
		    	        				        	boolean switchFlag = false;
		    	        				        	if("on".equals(currentValue))
		    	        				        		switchFlag = true;
		    			               				synchronized(listenerLock) {
			    			               					Collection<SoundServiceListener> listenerList = listeners.values();
			    			               					if(listenerList != null) {
			    			               						for(SoundServiceListener listener : listenerList) {
			    			               							try {
			    			               								if(listener != null)
			    			               									listener.onTipVoiceVolumeBySystemChanged(switchFlag);
			    			               							} catch (RemoteException e) {
			    			               								e.printStackTrace();
			    			               							}
			    			               						}
			    			               					}
			    			               				}
		    	        				        } else if("VoiceState".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	if(currentValue != null) {
		    	        				        		if(initialized) {
		    	        				    	    		try {
		    	        				    	    			if(service != null) {
			    	        				    						Intent intent = new Intent();
			    	        				    						intent.setClass(service, VoiceStateActivity.class);
			    	        				    						intent.putExtra("voiceType", "VoiceState");
			    	        				    						intent.putExtra("jsonData", currentValue);
			    	        				    						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	        				    						service.startActivity(intent);
		    	        				    	    				}
		    	        				    	    		} catch (Exception e) {}
		    	        				        		}
		    				
		    	        				        		Map<String, Object> voiceActionMap = new HashMap<String, Object>();
		    	        				        		voiceActionMap.put("voiceType", "VoiceState");
		    	        				        		voiceActionMap.put("time", System.currentTimeMillis());
		    	        				        		
		    	        				        		Map<String, Object> result = (Map<String, Object>) JSONValue.parse(currentValue);
		    	        				        		if(result != null) {
		    	        				        			String localFiles = (String) result.get("aispeech");
		    	        				        			if(localFiles != null)
		    	        				        				voiceActionMap.put("aispeech", localFiles);
						    				        		localFiles = (String) result.get("aixiaomi");
						    				        		if(localFiles != null)
						    				        			voiceActionMap.put("aixiaomi", localFiles);
		    	        				        		}
		    	        				        		
	    				                				synchronized(listenerLock) {
	    				                					Collection<SoundServiceListener> listenerList = listeners.values();
	    				                					if(listenerList != null) {
	    				                						for(SoundServiceListener listener : listenerList) {
	    				                							try {
	    				                								if(listener != null)
	    				                									listener.onVoiceEvent(JSONValue.toJSONString(voiceActionMap));
	    				                							} catch (RemoteException e) {
	    				                								e.printStackTrace();
	    				                							}
	    				                						}
	    				                					}
	    				                				}
		    	        				        	}
		    	        				        } else if("voice_action".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
		    	        				        	if(currentValue != null) {
		    	        				        		if(initialized) {
		    	        				    	    		try {
		    	        				    	    			if(service != null) {
			    	        				    						Intent intent = new Intent();
			    	        				    						intent.setClass(service, VoiceStateActivity.class);
			    	        				    						intent.putExtra("voiceType", "VoiceAction");
			    	        				    						intent.putExtra("jsonData", currentValue);
			    	        				    						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	        				    						service.startActivity(intent);
		    	        				    	    				}
		    	        				    	    		} catch (Exception e) {}
		    	        				        		}
		    				
		    	        				        		Map<String, Object> voiceActionMap = new HashMap<String, Object>();
		    	        				        		voiceActionMap.put("voiceType", "VoiceAction");
		    	        				        		voiceActionMap.put("time", System.currentTimeMillis());
		    	        				        		
		    	        				        		Map<String, Object> result = (Map<String, Object>) JSONValue.parse(currentValue);
		    	        				        		if(result != null) {
		    	        				        			String localFiles = (String) result.get("request_id");
		    	        				        			if(localFiles != null)
		    	        				        				voiceActionMap.put("request_id", localFiles);
						    				        		localFiles = (String) result.get("asr");
						    				        		if(localFiles != null)
						    				        			voiceActionMap.put("asr", localFiles);
						    				        		
						    				        		ArrayList<Map<String, Object>> nlpList = 
						    				        				(ArrayList<Map<String, Object>>) result.get("nlp");
						    				        		if(nlpList != null && nlpList.size() > 0) {
						    				        			ArrayList<Map<String, String>> retNlpList = new ArrayList<Map<String, String>>();
						    				        			for(Map<String, Object> nlpItem : nlpList) {
						    				        				Map<String, String> nlpHashMap = new HashMap<String, String>();
						    				        				localFiles = (String)nlpItem.get("domain");
					    				        					if(localFiles != null)
					    				        						nlpHashMap.put("domain", localFiles);
					    				        					
					    				        					Map<String, Object> content = (Map<String, Object>)nlpItem.get("content");
					    				        					if(content != null) {
					    				        						localFiles = (String)content.get("toSpeak");
						    				        					if(localFiles != null)
						    				        						nlpHashMap.put("toSpeak", localFiles);
					    				        					}
					    				        					retNlpList.add(nlpHashMap);
						    				        			}
						    				        			voiceActionMap.put("nlp", retNlpList);
						    				        		}
		    	        				        		}
		    	        				        		
	    				                				synchronized(listenerLock) {
	    				                					Collection<SoundServiceListener> listenerList = listeners.values();
	    				                					if(listenerList != null) {
	    				                						for(SoundServiceListener listener : listenerList) {
	    				                							try {
	    				                								if(listener != null)
	    				                									listener.onVoiceEvent(JSONValue.toJSONString(voiceActionMap));
	    				                							} catch (RemoteException e) {
	    				                								e.printStackTrace();
	    				                							}
	    				                						}
	    				                					}
	    				                				}
		    	        				        	}
		    	        				        } else if("bt_status".equals(property)) {
		    	        				        	String currentValue = xmlParser2.getAttribute("Value");
	    				                			if(currentValue != null) {
	    				                    			Map<String, Object> result = (Map<String, Object>) JSONValue.parse(currentValue);
	    				                				if(result != null) {
    				                						String rewindBtnStatus = (String)result.get("bt_rcontroller_pair");
	    				                					synchronized(listenerLock) {
		    				                					Collection<SoundServiceListener> listenerList = listeners.values();
		    				                					if(listenerList != null) {
		    				                						for(SoundServiceListener listener : listenerList) {
		    				                							try {
		    				                								if(listener != null)
		    				                									listener.onRemoteControllerPairChanged(rewindBtnStatus);
		    				                							} catch (RemoteException e) {
		    				                								e.printStackTrace();
		    				                							}
		    				                						}
		    				                					}
		    				                				}
		    				                			}
		    	        				        	}
		    	        				        }
		    	        					}
		    	        				}
		    	        			}
		    	                } catch(SAXException e) {
		    						e.printStackTrace();
		    					} catch(IOException e) {
		    						e.printStackTrace();
		    					} catch(ParserConfigurationException e) {
		    						e.printStackTrace();
		    					}
		    	        	}
		        		}
		        	} break;
			        case 16:
			        {
						if(contentDirectoryProxy != null) {
				        	String updateIDs = null;
				        	try {
				        		updateIDs = contentDirectoryProxy.getPropertyContainerUpdateIDs();
							} catch (Exception e) {
								handleProxyException(contentDirectoryProxy, e);
							}
				        	service.notifyRemote("RemoteManager", "onContainerUpdateIDsChanged", updateIDs);
				        	
				        	Log.i(TAG, "MiSoundService onContainerUpdateIDsChanged===============================containerUpdateIds="+updateIDs);
				        	if(updateIDs != null && !"".equals(updateIDs)) {
				        		String[] contenderIdInfo = updateIDs.split(",");
				        		if(contenderIdInfo != null && contenderIdInfo.length >= 2) {
				        			for(int i = 0; i < contenderIdInfo.length; i+=2) {
				        				String contenderID = contenderIdInfo[i].trim();
				        				String updateID = contenderIdInfo[i+1].trim();
				        				if(contenderID != null && !"".equals(contenderID) && updateID != null && !"".equals(updateID)) {
				        					long systemUpdateID = Long.parseLong(updateID);
				        					onContainerUpdated(contenderID, systemUpdateID);
				        					if(contenderID.startsWith("Q:")) {
				    				        	synchronized(listenerLock) {
				    				                Collection<SoundServiceListener> serviceListeners = listeners.values();
				    				                if(serviceListeners != null) {
				    				                    for(SoundServiceListener listener : serviceListeners) {
				    				                    	try {
															if(listener != null)
																listener.onContainerUpdateIdChanged(contenderID, systemUpdateID);
														} catch (RemoteException e) {
															e.printStackTrace();
														}
				    				                    }
				    				                }
				    				        	}
				        					} else if(contenderID.startsWith("PL:")) {
				        						String[] containerIds = contenderID.split(":");
				        						if(containerIds != null) {
				        							if(containerIds.length == 1) {
				        								synchronized(listenerLock) {
				        									Collection<SoundServiceListener> serviceListeners = listeners.values();
				        									if(serviceListeners != null) {
				        										for(SoundServiceListener listener : serviceListeners) {
				        											try {
				        												if(listener != null)
				        													listener.onPlaylistsChanged(systemUpdateID);
															} catch (RemoteException e) {
																e.printStackTrace();
															}
				        										}
				        									}
				        								}
				        							} else if(containerIds.length == 2 && contenderID != null) {
				        								Log.i(TAG, "PropertyChangeHandleThread->run()========================containerId="+contenderID);
				        								Playlist channel = findPlaylist(contenderID);
				        								Log.i(TAG, "PropertyChangeHandleThread->run()========================channel="+channel);
				        					        	if(channel != null) {
				        					        		if(systemUpdateID >= channel.updateId) {
				        					        			channel.updateId = systemUpdateID;
				        					        		} else {
				        					        			systemUpdateID = channel.updateId;
				        					        		}
				        					        	} else {
				        					        		channel = new Playlist();
				        					        		channel.id = contenderID;
				        					        	}
				        								
				        								synchronized(listenerLock) {
				        									Collection<SoundServiceListener> serviceListeners = listeners.values();
				        									if(serviceListeners != null) {
				        										for(SoundServiceListener listener : serviceListeners) {
				        											try {
				        												if(listener != null)
				        													listener.onPlaylistChanged(systemUpdateID, channel);
															} catch (RemoteException e) {
																e.printStackTrace();
															}
				        										}
				        									}
				        								}
				        							}
				        						}
				        					}
				        				}
				        			}
				        		}
				        	}
			        	}
			        } break;
			        case 18:
			        {
						if(contentDirectoryProxy != null) {
							long systemUpdateID = 0;
				        	try {
				        		systemUpdateID = contentDirectoryProxy.getPropertySystemUpdateID();
							} catch (Exception e) {
								handleProxyException(contentDirectoryProxy, e);
							}
				        	
				        	lastCdsUpdateId = systemUpdateID;
			                lastAlarmTime = System.currentTimeMillis();
				        	service.notifyRemote("RemoteManager", "onSystemUpdateIDChanged", Long.valueOf(systemUpdateID));
				        	synchronized(listenerLock) {
				                Collection<SoundServiceListener> serviceListeners = listeners.values();
				                if(serviceListeners != null) {
				                    for(SoundServiceListener listener : serviceListeners) {
				                    	try {
											if(listener != null)
												listener.onSystemUpdateIdChanged(systemUpdateID);
														} catch (RemoteException e) {
															e.printStackTrace();
														}
				                    }
				                }
				        	}
			        	}
			        } break;
			        case 20:
			        {
			        	if(avTransportProxy != null) {
			        		String propertiesXML = null;
			        		try {
			        			propertiesXML = renderingControlProxy.getPropertyLastChange();
			        		} catch (Exception e) {
			        			handleProxyException(renderingControlProxy, e);
			        		}
			        		if(propertiesXML != null && propertiesXML.length() > 0) {
			        			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			        			DocumentBuilder db = null;
			        			try {
			        				db = dbf.newDocumentBuilder();
			        			} catch (ParserConfigurationException e) {
			        				e.printStackTrace();
			        			}
			        			if(db != null) {
			        				try {
			        					Document dom = db.parse(new ByteArrayInputStream(propertiesXML.getBytes()));
			        					if(dom != null) {
			        						Element rootElement = dom.getDocumentElement();
			        						if(rootElement != null) {
			        							NodeList volumeNodes = rootElement.getElementsByTagName("Volume");
			        							if(volumeNodes != null && volumeNodes.getLength() > 0) {
			        								for(int i = 0; i < volumeNodes.getLength(); i++) {
			        									Node volumeNode = volumeNodes.item(i);
			        									if(volumeNode != null) {
			        										NamedNodeMap attributes = volumeNode.getAttributes();
			        										if(attributes != null) {
			        											Node channelNode = attributes.getNamedItem("channel");
			        											if(channelNode != null && "Master".equals(channelNode.getNodeValue())) {
			        												Node valueNode = attributes.getNamedItem("val");
			        												if(valueNode != null) {
			        													String volume = valueNode.getNodeValue();
			        													if(volume != null && volume.length() > 0) {
			        														service.notifyRemote("RemoteManager", "onVolumeChanged", volume);
			        														synchronized(listenerLock) {
			        															Collection<SoundServiceListener> serviceListeners = listeners.values();
			        															if(serviceListeners != null) {
			        																for(SoundServiceListener listener : serviceListeners) {
			        																	if(listener != null) {
			        																		try {
			        																			listener.onVolumeChanged(Integer.parseInt(volume));
			        																		} catch (RemoteException e) {
			        																			e.printStackTrace();
			        																		}
			        																	}
			        																}
			        															}
			        														}
			        														// Only the first master volume is reported
			        														break;
			        													}
			        												}
			        											}
			        										}
			        									}
			        								}
			        							}
			        						}
			        					}
			        				} catch (SAXException e) {
			        					e.printStackTrace();
			        				} catch (Exception e) {
			        					e.printStackTrace();
			        				}
			        			}
			        		}
			        	}
			        } break;
		        	}
	        	}
	        }
	        
	        synchronized(lock) {
	        	running = false;
	        	if(messageQueue != null) {
	        		messageQueue.clear();
	        	}
	        }
	        Log.i(TAG, "PropertyChangeHandleThread->run()=========stop work!");
		}
	}
}
