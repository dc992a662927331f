/*
 * Keeps a client-side window of one audio list, identified by type and uri, holding the items from
 * offset to endIndex out of totalCount. Pages are fetched by loadAudioList, which picks a source
 * from the uri prefix. It then merges the page into the window when the ranges touch or overlap,
 * or replaces the window otherwise; the paging helpers only choose which offset to fetch. Local
 * edits (removeAudio, replaceAudios) apply only when they carry a newer version than the cached
 * one. snapshot, clearWindow, reset, both edits and the merge in loadAudioList synchronize on
 * lock, while update, updateAudioStatus and the enable-state methods do not.
 */
package com.mi.umi.controlpoint.cache.list;

import android.content.Context;
import android.util.Log;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.cache.MiSoundProxy;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.RadioProvider;

import java.util.ArrayList;

public abstract class AudioListBase {
    private final static String TAG = AudioListBase.class.getSimpleName();

    protected MiSoundProxy soundProxy = null;

    private Context context = null;

    protected String type = null;
    protected String uri = null;
    protected String sourceName = null;
    protected String category = null;
    protected String sourceId = null;
    /**
     * List version, -1 while unknown; each successful load sets it from the fetched list's
     * folderId, and isStale, removeAudio and replaceAudios compare incoming versions against it.
     */
    protected long version = -1;

    protected Playlist playlist = null;

    /**
     * Window bookkeeping: offset and endIndex are the inclusive absolute positions of audios[0]
     * and the last cached item, both -1 while empty; loadedSize follows audios.size() after each
     * change; totalCount is the list length the source reported.
     */
    private int totalCount = 0;
    private int loadedSize = 0;
    private int offset = -1;
    private int endIndex = -1;
    protected ArrayList<Audio> audios = new ArrayList<Audio>();

    /**
     * Absolute index set by setPendingIndex; this class only stores it and reads it back.
     */
    protected int pendingIndex = -1;
    /**
     * Empty array used only as the monitor object for the synchronized blocks.
     */
    protected byte[] lock = new byte[0];

    public AudioListBase(Context context, MiSoundProxy soundProxy) {
        this.context = context;
        this.soundProxy = soundProxy;
    }
    public String getType(){
    	return type;
    }
    public String getUri(){
    	return uri;
    }
    public String getSourceName() {
        return sourceName;
    }
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getCategory() {
        return category;
    }
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
    	this.version = version;
	}

	public int getOffset() {
        return offset;
    }
    public int getTotalCount(){
    	return this.totalCount;
    }
    public ArrayList<Audio> getAudios() {
        return audios;
    }
 
    /**
     * Copies identity and window fields under lock so the caller sees one consistent state; the
     * audio list is new but holds the same Audio objects.
     */
    public ListSnapshot snapshot(){
    	ListSnapshot ret = new ListSnapshot();
    	synchronized(lock){
    		ret.type=type;
    		ret.uri=uri;
    		ret.sourceName=sourceName;
    		ret.category=category;
    		ret.version=version;

    		ret.totalCount=totalCount;
    		ret.loadedSize=loadedSize;
    		ret.offset=offset;
    		ret.endIndex=endIndex;

    		ret.audios.addAll(audios);
    		return ret;
    	}
    }
    /**
     * True when the cache belongs to another list or the caller's version is newer; an equal or
     * older version, including -1 against a known version, counts as fresh.
     */
    public boolean isStale(String type, String uri, long version){
    	if(this.type==null||!this.type.equals(type))
    		return true;
    	if(this.uri==null||!this.uri.equals(uri))
    		return true;
    	if(version > this.version)
    		return true;
    	return false;
    }
    /**
     * Same identity test as isStale but ignoring version; a null cached type or uri never matches.
     */
    public boolean matches(String type, String uri){
    	if(this.type==null||!this.type.equals(type))
    		return false;
    	if(this.uri==null||!this.uri.equals(uri))
    		return false;
    	return true;
    }
    /**
     * Inclusive test against the window; an empty window (-1,-1) contains no index from 0 upward.
     */
    public boolean containsIndex(int index){
    	return index>=this.offset&&index<=this.endIndex;
    }
    /**
     * Converts a position inside the window to an absolute list index, e.g. offset 40 and index 3
     * give 43.
     */
    public void setPendingIndex(int index){
    	this.pendingIndex = this.offset+index;
    }
    public int getPendingIndex(){
    	return pendingIndex;
    }

    /**
     * Drops cached items and the version but keeps type, uri and source, so the next load rebuilds
     * the window for the same list.
     */
    public void clearWindow(){
    	synchronized(lock){
    		version=-1;
    		totalCount = 0;
    		loadedSize = 0;
    		offset = -1;
    		endIndex = -1;
			audios.clear();
    	}
    }
    /**
     * Clears identity as well as the window; refresh calls it before switching to another list.
     */
    public void reset(){
    	synchronized(lock){
    		type=null;
    		uri=null;
    		sourceName=null;
    		category=null;
    		sourceId=null;
    		version=-1;
    		playlist=null;

    		totalCount = 0;
    		loadedSize = 0;
    		offset = -1;
    		endIndex = -1;
    		audios.clear();
    	}
    }

    /**
     * Records list identity without touching the window and without the lock; sourceId is taken
     * from the playlist's creator, or null without a playlist.
     */
    public void update(String type, String uri, String sourceName, String category, Playlist playlist, long version) {
    	this.type = type;
        this.uri = uri;
        this.sourceName = sourceName;
        this.category = category;
        if(playlist!=null)
            this.sourceId = playlist.creator;
        else
            this.sourceId = null;
        this.version = version;
        this.playlist = playlist;
    }

    /**
     * Like update but with an explicit sourceId, which loadAudioList later copies into empty
     * artist lists of radio and stream playlists.
     */
    public void updateWithSourceId(String type, String uri, String sourceName, String category, String sourceId, Playlist playlist, long version) {
    	this.type = type;
        this.uri = uri;
        this.sourceName = sourceName;
        this.category = category;
        this.sourceId = sourceId;
        this.version = version;
        this.playlist = playlist;
    }

    /**
     * Sets enableState on every cached audio whose id equals id, or failing that whose track uri
     * equals trackUri; nothing changes when id or enableState is null.
     */
    public void updateAudioStatus(String id, String trackUri, String enableState){
        if(id!=null&&enableState!=null){
            if(audios!=null&&audios.size()>0){
                for(Audio audio:audios){
                    if(audio!=null){
                        if(id.equals(audio.id))
                            audio.enableState = enableState;
                        else{
                            if(trackUri!=null){
                                if(trackUri.equals(audio.getTrackUri()))
                                    audio.enableState = enableState;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a single deletion locally instead of refetching, only for the same uri, a non-null
     * audio and a strictly newer version. The first cached item with the same id is removed,
     * endIndex, loadedSize and totalCount shrink by one, and the new version is adopted.
     */
    public boolean removeAudio(String oldListUri, Audio audio, long newListVersion){
    	if(oldListUri!=null&&oldListUri.equals(this.uri)){
    		if(audio!=null){
    			if(newListVersion>version){
    				synchronized(lock){
    				    Audio findAudio = null;
    				    for(Audio a:this.audios){
    				        if(a.id!=null&&a.id.equals(audio.id)){
    				            findAudio = a;
    				            break;
    				        }
				        }
				    	if(findAudio!=null){
				    	    if(audios.remove(findAudio)){
            					endIndex--;
            					loadedSize--;
            					totalCount--;
            					version = newListVersion;
            					// When the last item goes, the window returns to the empty (-1,-1)
            					// state with unknown version, so the next loadAudioList starts a
            					// fresh window rather than merging.
            					if(endIndex<offset&&loadedSize==0&&audios.size()==0){
            						offset=-1;
            						endIndex = -1;
            						version = -1;
            					}
            					Log.i(TAG, "MiSoundProxy====AudioListBase===deleteAudio ==================Audio====================阻止更新成功");
            					return true;
    				    	}
    				    }
    				}
    			}
    		}
    	}
		Log.i(TAG, "MiSoundProxy====AudioListBase===deleteAudio ==================Audio====================阻止更新失败");

    	return false;
    }

    /**
     * Swaps the cached items for newAudios under the same uri and newer-version rule, keeping
     * offset fixed.
     */
    public boolean replaceAudios(String oldListUri, ArrayList<Audio> newAudios, long newListVersion){
    	if(oldListUri!=null&&oldListUri.equals(this.uri)){
    		if(newAudios!=null){
    			if(newListVersion>version){
    				synchronized(lock){
    					this.audios.clear();
    					if(newAudios.size()>0){
    						for(Audio audio:newAudios)
    							this.audios.add(audio);
    					}
    					// dispatched is how many items went away; e.g. 20 loaded and 18 new gives
    					// 2, so totalCount drops by 2 and endIndex becomes offset+17. A longer new
    					// list makes it negative and raises totalCount.
    					int dispatched = loadedSize-this.audios.size();
    					loadedSize = this.audios.size();
    					endIndex = offset+loadedSize-1;
    					totalCount -= dispatched;
    					version = newListVersion;
    					// An empty newAudios leaves endIndex at offset-1, which triggers the reset
    					// to an empty window.
    					if(endIndex<offset&&loadedSize==0&&audios.size()==0){
    						offset=-1;
    						endIndex = -1;
    						version = -1;
    					}
    				}
    				Log.i(TAG, "MiSoundProxy====AudioListBase===deleteOrSortAudios ==================Audios====================阻止更新成功");
    				return true;
    			}
    		}
    	}
		Log.i(TAG, "MiSoundProxy====AudioListBase===deleteOrSortAudios ==================Audios====================阻止更新失败");
    	return false;
    }

    /**
     * prefixs and enabled are read as parallel arrays, index i of each. Each cached audio whose
     * url starts with a non-empty prefix is toggled between the paired states enable/disable,
     * caching/disable_caching and cacherr/disable_cacherr; other states stay. A later matching
     * prefix overrides an earlier one.
     */
    public boolean setEnabledByPrefix(String[] prefixs, boolean[] enabled){
    	boolean changed = false;
    	if(this.audios!=null){
    		for(Audio audio:this.audios){
    			if(audio!=null&&audio.url!=null){
    				for(int i=0;i<prefixs.length;i++){
    					if(prefixs[i]!=null&&!prefixs[i].equals("")&&audio.url.startsWith(prefixs[i])){
    						if(enabled[i]){
            					if("disable".equals(audio.enableState))
	            					audio.enableState = "enable";
	            				else if("disable_caching".equals(audio.enableState))
		            				audio.enableState = "caching";
    							if("disable_cacherr".equals(audio.enableState))
			            			audio.enableState = "cacherr";
	            			}
            				else{
	            				if("enable".equals(audio.enableState))
	            					audio.enableState = "disable";
	            				else if("caching".equals(audio.enableState))
	            					audio.enableState = "disable_caching";
    							if("cacherr".equals(audio.enableState))
			            			audio.enableState = "disable_cacherr";
            				}
    						// Counted as a change on any prefix match, even when the state already
    						// was the target one.
    						changed = true;
    					}
    				}
    			}
    		}
    	}
    	return changed;
    }

    public boolean updateEnabledByUrl(String[] urls){
        boolean enableAll = true;
        // A null or empty array, or one holding a single empty string, means no url is available,
        // so every such audio is disabled.
        if(urls==null||urls.length==0||(urls.length==1&&urls[0]!=null&&urls[0].equals(""))){
            enableAll = false;
        }
        boolean changed = false;
        if(this.audios!=null){
            for(Audio audio:this.audios){
                if(audio!=null&&audio.url!=null){
                    Log.i(TAG, "audio.mAudioUrl="+audio.url);
                    if(audio.url.startsWith("x-mi://ft//")&&!audio.url.endsWith("?obj=MS%3AEMMC")){
                        if(enableAll){
                            boolean enabled = false;
                            for(String url:urls){
                                // Substring match: an audio is enabled when its url contains any
                                // of the given urls.
                                if(audio.url.contains(url)){
                                    enabled = true;
                                    break;
                                }
                            }
                            if(enabled)
                                audio.enableState = "enable";
                            else
                                audio.enableState = "disable";
                        }else{
                            audio.enableState = "disable";
                        }
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Loads the batch before the window, clamped to 0, and returns how many audios were fetched (0
     * when the window already starts at 0). With batch size 20 and offset 30 it loads from 10; an
     * empty window (offset -1) loads from 0.
     */
    public int getPrevPageOffset(){
    	int ret = 0;
    	if(offset!=0){
    		int prevOffset = offset-AppConfig.batchSize;
    		if(prevOffset<0)
    			prevOffset = 0;
    		ret = loadAudioList(prevOffset, AppConfig.batchSize);
    	}
    	return ret;
    }

    /**
     * Loads the batch right after the window while it is still inside the list and returns the
     * fetched count, or 0. An empty window has totalCount 0, so nothing is fetched.
     */
    public int getNextPageOffset(){
    	int ret = 0;
    		int nextOffset = endIndex+1;
    		if(nextOffset<totalCount)
    			ret = loadAudioList(nextOffset, AppConfig.batchSize);
    	return ret;
    }

    /**
     * Returns loadedSize without fetching when the window covers index and at least a batch beyond
     * it, or already reaches the list end. Otherwise it fetches the batch-aligned page containing
     * index and returns the fetched count.
     */
    public int getLoadedCountAt(int index){
    	int ret=0;
    	if(!(offset>=0&&endIndex>=0&&
    		(index>=offset&&(index+AppConfig.batchSize<=endIndex||endIndex==totalCount-1)))){
    		// Aligns down to a batch boundary: with batch size 20, index 47 becomes 40.
    		int picIndex = index%AppConfig.batchSize;
            if(picIndex!=0) {
                index -= picIndex;
            }
    		ret = loadAudioList(index, AppConfig.batchSize);
    		// A short page of 5 or fewer items also pulls the previous batch; e.g. 45 items and
    		// index 40 fetch 5, then 20 more, returning 25.
    		if(ret<=5&&index>=AppConfig.batchSize)
    			ret += loadAudioList(index-AppConfig.batchSize, AppConfig.batchSize);
    	}else{
    		ret = loadedSize;
    	}
    	return ret;
    }

    /**
     * Loads the final page, first fetching one item from 0 when totalCount is still unknown so the
     * source reports the length; returns the count of the last-page load.
     */
    public int loadLastPage(){
        int ret = 0;
        if(totalCount<=0){
            loadAudioList(0, 1);
        }
        if(totalCount>0){
            // With batch size 20: 40 items give pageCount 2 and remainder 0, so the last page
            // starts at 20; 45 items give remainder 5, so the page at 20 is loaded first and then
            // the page at 40.
            int pageCount = totalCount/AppConfig.batchSize;
            int picSize = totalCount%AppConfig.batchSize;
            if(picSize==0)
                pageCount--;
            else if(picSize<=5&&pageCount-1>=0)
                loadAudioList((pageCount-1)*AppConfig.batchSize, AppConfig.batchSize);
            ret = loadAudioList(pageCount*AppConfig.batchSize, AppConfig.batchSize);
        }
        return ret;
    }
    /**
     * Fetches count audios from offset out of a source chosen by the uri prefix and folds them
     * into the window. Returns how many audios the source returned, before any trimming for
     * overlap; nothing is fetched for a negative offset, a non-positive count or a null uri.
     */
    private int loadAudioList(int offset, int count){
    	int size = 0;
    	Log.i(TAG, "MiSoundProxy====AudioListBase====loadAudioList-------------offset="+offset+",count="+count);
        if(offset>=0&&count>0&&uri!=null){
            com.mi.umi.controlpoint.data.aidl.AudioList list = null;
            if(uri.startsWith("PL:")){
                // Stream playlists come from a radio provider whose station type is parsed from
                // coverUrl and whose list id is the tagline; it is always asked for page 0 of
                // listPageSize items, not the requested offset and count. Integer.parseInt throws
                // for a non-numeric coverUrl.
                if("stream".equals(category)&&playlist!=null){
                    int stationType = Integer.parseInt(playlist.coverUrl);
                    RadioProvider provider = ProviderRegistry.getRadioProvider(context, stationType);
                    if(provider!=null) {
                        list = provider.getAudioListByPage(playlist.tagline, 0, AppConfig.listPageSize);
                    }
                }
                else
                    list = MiSoundManager.getInstance().getAudios(uri, offset, count);

                // Only when type is PLAYLIST and sourceId is set: radio or stream audios without
                // artists get sourceId as their artist.
                if("PLAYLIST".equals(type)&&sourceId!=null&&("radio".equals(category)||"stream".equals(category))&&list!=null&&list.audios!=null&&list.audios.size()>0){
                    for(Audio audio:list.audios){
                        if(audio!=null){
                            if(audio.artists.size()==0)
                                audio.artists.add(sourceId);
                        }
                    }
                }
            }
            else if(uri.startsWith("Q:"))
                list = MiSoundManager.getInstance().browseAudios(uri, offset, count);
            else if(uri.startsWith("OFFLINE:")){
                // four "key=value" parts joined by '&': uri, type, station type, program id
                String param = uri.substring("OFFLINE:".length());
                if(param!=null){
                    // Each part must split on '=' into exactly two pieces; otherwise its value
                    // stays null.
                    String[] objKeyArray = param.split("&");
                    if(objKeyArray!=null&&objKeyArray.length==4){
                        String[] strArray = null;
                        String actualUri = null;
                        if(objKeyArray[0]!=null){
                            strArray = objKeyArray[0].split("=");
                            if(strArray!=null&&strArray.length==2)
                                actualUri = strArray[1];
                        }
                        String plType = null;
                        if(objKeyArray[1]!=null){
                            strArray = objKeyArray[1].split("=");
                            if(strArray!=null&&strArray.length==2)
                                plType = strArray[1];
                        }
                        // Radio and stream entries are fetched from the provider by program id;
                        // any other entry by the embedded uri through MiSoundManager.
                        if("radio".equals(plType)||"stream".equals(plType)){
                            String stationTypeStr = null;
                            if(objKeyArray[2]!=null){
                                strArray = objKeyArray[2].split("=");
                                if(strArray!=null&&strArray.length==2)
                                    stationTypeStr = strArray[1];
                            }
                            String programId = null;
                            if(objKeyArray[3]!=null){
                                strArray = objKeyArray[3].split("=");
                                if(strArray!=null&&strArray.length==2)
                                    programId = strArray[1];
                            }
                            if(stationTypeStr!=null&&programId!=null){
                                RadioProvider provider = ProviderRegistry.getRadioProvider(null, Integer.parseInt(stationTypeStr));
                                if(provider!=null){
                                    list = provider.getAudioList(0, programId, "0", sourceName, null, offset, count);
                                    // The provider's startIndex replaces the requested offset, so
                                    // the page is placed where the provider says it begins.
                                    if(list!=null)
                                        offset = (int)list.startIndex;
                                }
                            }
                        }
                        else if(actualUri!=null)
                            list = MiSoundManager.getInstance().getAudios(actualUri, offset, count);
                    }
                }
            }

    		if(list==null||list.audios==null||list.audios.size()<=0){
				Log.i(TAG, "MiSoundProxy====AudioListBase======loadAudioList----------return null");
    		}
    		else{
				Log.i(TAG, "MiSoundProxy====AudioListBase====loadAudioList-------------playlistList: return="+list.startIndex+", real size="+list.audios.size());
    			synchronized(lock){
    				// The source count is a long and is clamped to Integer.MAX_VALUE.
    				if(list.count>Integer.MAX_VALUE)
    					totalCount = Integer.MAX_VALUE;
    				else
    					totalCount = (int)list.count;

					// The list's folderId becomes the cached version, which later local edits must
					// exceed.
					version = list.folderId;

	    			if(list.audios!=null&&list.audios.size()>0){
	    			    size = list.audios.size();
	    				// An empty window simply takes the page as it is.
	    				if(this.offset==-1||this.endIndex==-1){
	        				this.audios.clear();
		        			this.audios.addAll(list.audios);
		        			this.offset = offset;
		        			this.endIndex = this.offset+list.audios.size()-1;
	        			}
	        			else{
	        				// merge the new page into the cached window when the ranges touch or overlap
	        				Range newRange = new Range(offset,list.audios.size()+offset-1);
	        				Range oldRange = new Range(this.offset,endIndex);
	        				Range unionRange = unionRange(newRange, oldRange);
	        				// Touching or overlapping ranges: the part of the page already cached
	        				// is trimmed and the rest added before or after the window.
	        				if(unionRange!=null){
	        					if(unionRange.start<this.offset){
	        						// Page starts before the window: e.g. window 20..39 and page
	        						// 10..29 overlap by 29-20+1 = 10 items, so the last 10 are
	        						// dropped and 10 prepended, giving 10..39. A page 0..19 that
	        						// only touches is prepended whole.
	        						if(unionRange.start+list.audios.size()-1>=this.offset){
	        							int reserved = unionRange.start+list.audios.size()-1-this.offset+1;
	        							for(int i=reserved;i>0;i--)
	        								list.audios.remove(list.audios.size()-1);
	        						}
	        						this.audios.addAll(0, list.audios);
	        					}
	        					else if(unionRange.end>endIndex){
	        					    if(offset<=endIndex){
	        					        int reserved = endIndex-offset+1;
	        							for(int i=reserved;i>0;i--)
	        								list.audios.remove(0);
	        					    }
        							this.audios.addAll(list.audios);
	        					}
	        					this.offset = unionRange.start;
	        					this.endIndex = this.offset+this.audios.size()-1;
	        				}
	        				else{
	        					this.audios.clear();
	        					this.audios.addAll(list.audios);
	        		    		this.offset = offset;
	        		    		this.endIndex = offset+list.audios.size()-1;
	        				}
	        			}
						loadedSize = this.audios.size();
                    }else{
                        Log.i(TAG, "MiSoundProxy====AudioListBase======loadAudioList----------return 0 audios");
	    			}
    			}

			}
    	}
		Log.i(TAG, "MiSoundProxy====AudioListBase======loadAudioList-------------("+version+","+this.offset+","+this.endIndex+","+this.audios.size()+","+this.totalCount+")");

        return size;
    }

    /**
     * Orders the ranges by start, ties by the smaller end first, and returns first.start to
     * second.end when the second begins no later than one past the first's end, otherwise null.
     * E.g. (0,19) and (20,39) give (0,39); (0,19) and (21,39) give null.
     */
    private Range unionRange(Range range1, Range range2){
    	if(range1!=null&&range2!=null){
	    	Range firstRange = null;
	    	if(range1.start<range2.start)
	    		firstRange = range1;
	    	else if(range1.start==range2.start)
	    		firstRange = range1.end<=range2.end?range1:range2;
	    	else
	    		firstRange = range2;

	    	Range secondRange = null;
	    	if(firstRange==range1)
				secondRange = range2;
	    	else
	    		secondRange = range1;

	    	if(firstRange.end+1>=secondRange.start){
		    	Range unionRange = new Range();
		    	unionRange.start = firstRange.start;
		    	unionRange.end = secondRange.end;
				Log.i(TAG, "MiSoundProxy====AudioListBase==getUnionVector()=("+range1.start+","+range1.end+") 并 ("+range2.start+","+range2.end+") = ("+unionRange.start+","+unionRange.end+")");
		    	return unionRange;
	    	}
	    	else{
				Log.i(TAG, "MiSoundProxy====AudioListBase==getUnionVector()=("+range1.start+","+range1.end+") bing ("+range2.start+","+range2.end+") = (,)");
	    	}
    	}

    	return null;
    }

    /**
     * Inclusive index range; -1 marks an unset bound.
     */
    private class Range {
    	public int start = -1;
    	public int end = -1;

    	public Range(){}
    	public Range(int start, int end){
    		this.start = start;
    		this.end = end;
    	}
    }
}
