/*
 * Decides how to show the list that the player reports: it keeps the cached window when the same
 * list arrives without a newer version, and otherwise resets, loads the page around the playing
 * item and redraws MusicListPage. The playback position comes from the shared soundProxy fields,
 * and the last show argument is true when the list itself changed.
 */
package com.mi.umi.controlpoint.cache.list;

import android.content.Context;

import com.mi.umi.controlpoint.cache.MiSoundProxy;
import com.mi.umi.controlpoint.channel.MusicListPage;
import com.mi.umi.controlpoint.data.Playlist;

public class AudioListUpdater extends AudioListBase {
	private final static String TAG = AudioListUpdater.class.getSimpleName();

	public AudioListUpdater(Context context, MiSoundProxy soundProxy) {
		super(context, soundProxy);
	}

	/**
	 * playingIndex is used as a one-based position: the page loaded is the one containing
	 * playingIndex-1, clamped at 0. A null type or uri clears the cache and shows an empty list.
	 */
	public void refresh(String type, String uri, String sourceName, String category, String sourceId, Playlist playlist, long version){
		if(type==null||uri==null){
			reset();
			this.update(type, uri, sourceName, category, playlist, version);
	    	//显示UI
	        MusicListPage.initViews().show(this.type, soundProxy.playingState, uri, sourceName, category, this.audios, soundProxy.playingIndex, this.getTotalCount(), 0, soundProxy.count, soundProxy.startIndex, true);
		}
		else{
			// The cached list counts as current when the incoming version is not newer and at
			// least one version is known; two -1 versions force a reload.
			if(this.type!=null&&this.type.equals(type)&&uri.equals(this.uri) && (version != -1 || this.version != -1) && version <=this.version){
				// A playing item outside the window gets its page fetched and the list redrawn;
				// otherwise only the selection moves. Offset 0 is passed while nothing is cached.
				if(soundProxy.playingIndex>=1&&!this.containsIndex(soundProxy.playingIndex-1)){
					int index = soundProxy.playingIndex-1;
					if(index<0)
						index = 0;
					this.getLoadedCountAt(index);
				    //显示UI
					if(this.audios.size()==0)
				        MusicListPage.initViews().show(this.type, soundProxy.playingState, uri, sourceName, category, this.audios,soundProxy.playingIndex, this.getTotalCount(), 0, soundProxy.count, soundProxy.startIndex, false);
					else
				        MusicListPage.initViews().show(this.type, soundProxy.playingState, uri, sourceName, category, this.audios, soundProxy.playingIndex, this.getTotalCount(), this.getOffset(), soundProxy.count, soundProxy.startIndex, false);
				}
				else{
					if(this.audios.size()==0)
				        MusicListPage.initViews().selectItem(type, soundProxy.playingIndex, this.getTotalCount(), 0, false);
					else
				        MusicListPage.initViews().selectItem(type, soundProxy.playingIndex, this.getTotalCount(), this.getOffset(), false);
				}
			}
			else{
				// A different or newer list: identity is replaced, with the explicit sourceId,
				// before loading.
				reset();
				this.updateWithSourceId(type, uri, sourceName, category, sourceId, playlist, version);
				int index = soundProxy.playingIndex-1;
				if(index<0)
					index = 0;
				this.getLoadedCountAt(index);
		    	//显示UI
				if(this.audios.size()==0)
			        MusicListPage.initViews().show(this.type, soundProxy.playingState, uri, sourceName, category, this.audios, soundProxy.playingIndex, this.getTotalCount(), 0, soundProxy.count, soundProxy.startIndex, true);
				else
			        MusicListPage.initViews().show(this.type, soundProxy.playingState, uri, sourceName, category, this.audios, soundProxy.playingIndex, this.getTotalCount(), this.getOffset(), soundProxy.count, soundProxy.startIndex, true);
			}
		}
	}
}
