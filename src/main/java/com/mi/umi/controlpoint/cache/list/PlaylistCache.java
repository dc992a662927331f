/*
 * Caches a contiguous window of a server-side playlist list that is fetched in pages through
 * MiSoundManager. loadPlaylists merges each fetched page into the window when the two ranges
 * overlap or touch, and replaces the window otherwise. loadPrevious, loadNext, loadFrom and
 * ensureLoaded choose which page to fetch. deletePlaylist and replaceAll apply a change only when
 * it carries a newer version than the cached one. Most mutations and snapshot hold the shared
 * lock, so snapshot returns a copied, consistent view.
 */
package com.mi.umi.controlpoint.cache.list;

import android.util.Log;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.PlaylistList;

import java.util.ArrayList;

public class PlaylistCache {
	private static final String logTag = PlaylistCache.class.getSimpleName();

	/**
	 * -1 marks an empty cache, so the version checks in deletePlaylist and replaceAll then accept
	 * any version of 0 or more.
	 */
	private long version = -1;
	/**
	 * Size of the whole list on the server, not of the cached window.
	 */
	private int totalCount = 0;
	private int loadedCount = 0;

	/**
	 * startIndex and endIndex are inclusive absolute positions in the full list of the first and
	 * last cached items; both are -1 while nothing is cached.
	 */
	private int startIndex = -1;
	private int endIndex = -1;
	private ArrayList<Playlist> playlists = new ArrayList<Playlist>();
	
	/**
	 * Absolute position in the full list, not relative to the window.
	 */
	private int position = -1;

	/**
	 * Zero-length array used only as the monitor for synchronized blocks.
	 */
	private byte[] lock = new byte[0];

	public long getVersion() {
		return version;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public ArrayList<Playlist> getPlaylists() {
		return playlists;
	}

	/**
	 * pageOffset is filled with the number of cached items, and the list is copied so later cache
	 * changes don't alter the result.
	 */
	public PlaylistListResult snapshot() {
		PlaylistListResult result = new PlaylistListResult();
		synchronized (lock) {
			result.version = this.version;
			result.totalCount = this.totalCount;
			result.pageOffset = this.loadedCount;

			result.startIndex = this.startIndex;
			result.endIndex = this.endIndex;
			result.playlists.addAll(this.playlists);
		}

		return result;
	}

	public void setPosition(int position) {
		// Turns a window-relative index into an absolute one: with startIndex 20, position 3 is
		// stored as 23.
		this.position = this.startIndex + position;
	}
	
	public int getPosition() {
		return this.position ;
	}
	
	public void clear() {
		synchronized (lock) {
			this.version = -1;
			this.totalCount = 0;
			this.loadedCount = 0;
			this.startIndex = -1;
			this.endIndex = -1;
			this.playlists.clear();
		}
	}

	public boolean deletePlaylist(Playlist playlist, long version) {
		Playlist targetPlaylist = null;
		// Rejects stale or repeated changes: a version equal to or lower than the cached one is
		// ignored.
		if (playlist == null || version <= this.version) {
			Log.i(logTag, "MiSoundProxy====AllChannel===deleteChannel ==================Playlist====================阻止更新失败");
			return false;
		}

		synchronized (lock) {
			for (Playlist item : playlists) {
				if ((item.id != null && item.id.equals(playlist.id))) {
					targetPlaylist = item;
					break;
				}
			}
			if (targetPlaylist != null && playlists.remove(targetPlaylist)) {
				this.endIndex--;
				this.loadedCount--;
				this.totalCount--;
				this.version = version;

				// Deleting the only cached item, for example with start and end both 5, leaves
				// endIndex 4 and loadedCount 0, so the window is reset to empty and the version to
				// -1.
				if (this.endIndex < this.startIndex && this.loadedCount == 0 && this.playlists.size() == 0) {
					this.startIndex = -1;
					this.endIndex = -1;
					this.version = -1;
				}
				Log.i(logTag, "MiSoundProxy====AllChannel===deleteChannel ==================Playlist====================阻止更新成功");
				return true;
			}
		}	
		Log.i(logTag, "MiSoundProxy====AllChannel===deleteChannel ==================Playlist====================阻止更新失败");
		return false;
	}

	public boolean replaceAll(ArrayList<Playlist> playlistList, long version) {
		if (playlistList == null || version <= this.version) {
			Log.i(logTag, "MiSoundProxy====AllChannel===deleteOrSortChannels ==================Playlists====================阻止更新失败");
			return false;
		}

		synchronized (lock) {
			this.playlists.clear();
			if(playlistList.size()>0){
				for (Playlist item : playlistList) {
					this.playlists.add(item);
				}
			}
			// delta is how many items the new list lost against the old window; with 10 loaded and
			// 8 supplied, delta is 2 and a totalCount of 50 becomes 48.
			int delta = this.loadedCount - this.playlists.size();
			this.loadedCount = this.playlists.size();
			// The window keeps its start and shrinks or grows from the end.
			this.endIndex = this.startIndex + this.loadedCount - 1;
			this.totalCount = this.totalCount - delta;
			this.version = version;

			if (this.endIndex < this.startIndex && this.loadedCount == 0 && this.playlists.size() == 0) {
				this.startIndex = -1;
				this.endIndex = -1;
				this.version = -1;
			}
		}
		Log.i(logTag, "MiSoundProxy====AllChannel===deleteOrSortChannels ==================Playlists====================阻止更新成功");
		return true;
	}

	// Only update title and dateAdded
	public boolean updatePlaylist(Playlist playlist) {
		if (playlist == null) {
			return false;
		}

		for (Playlist item : playlists) {
			// Applies only when the incoming dateAdded is newer, so an older update can't
			// overwrite a newer one.
			if (item.id != null && item.id.equals(playlist.id) && playlist.dateAdded > item.dateAdded) {

				item.title = playlist.title;
				item.dateAdded = playlist.dateAdded;

				return true;
			}
		}

		return false;
	}

	public boolean updatePlaylistFields(Playlist playlist) {
		if (playlist == null) {
			return false;
		}
		synchronized (lock) {
			for (Playlist item : playlists) {
				if (item.id != null && item.id.equals(playlist.id)) {
					item.creator = playlist.creator;
					item.tagline = playlist.tagline;
					item.coverUrl = playlist.coverUrl;
					item.path = playlist.path;
					item.title = playlist.title;
					item.description = playlist.description;
					item.type = playlist.type;
					item.description = playlist.description;
					item.dateAdded = playlist.dateAdded;
					return true;
				}
			}
		}

		return false;
	}

	public Playlist findPlaylist(String id) {
		if(id==null||playlists==null||playlists.size()<=0){
			return null;
		}
		
		for (Playlist item : playlists) {
			if (item != null && id.equals(item.id)) {
				return item;
			}
		}
		return null;
	}

	public int loadPrevious() {
		// Fetches up to one batch just before the window, clamped at 0: with startIndex 30 and a
		// batch size of 20 it loads 10..29, and with startIndex 5 it loads 0..4.
		int offset = this.startIndex - AppConfig.batchSize;
		if (offset < 0) {
			offset = 0;
		}
		int count = this.startIndex - offset;
		// When startIndex is 0 or the cache is empty (-1), count is not positive and nothing is
		// fetched.
		if (count > 0)
			return loadPlaylists(offset, count);
		else
			return 0;
	}

	public int loadNext() {
		// On an empty cache endIndex is -1, so this starts from position 0.
		return loadPlaylists(this.endIndex + 1, AppConfig.batchSize);
	}

	public int loadFrom(int offset) {
		return loadPlaylists(offset, AppConfig.batchSize);
	}

	public int ensureLoaded(int offset) {
		int startOffset = 0;
		int totalCount = this.totalCount;
		// With nothing cached, a one-item fetch is made first so that totalCount holds the
		// server's real count.
		if(this.startIndex == -1 && this.endIndex == -1){
			loadPlaylists(0, 1);
			totalCount = this.totalCount;	//加载一条来获取总数
		}else{
			// Otherwise offset is added to the cached totalCount as extra items expected past the
			// known end.
			totalCount += offset;
		}
		
		if (totalCount > 0) {
			// Loads the last batch of the list: with a total of 45 and a batch size of 20 it
			// fetches from 25; a total smaller than a batch fetches from 0.
			int needPos = ((totalCount - AppConfig.batchSize) >= 0 ? totalCount - AppConfig.batchSize : 0);
			startOffset = needPos;
			return loadPlaylists(startOffset, AppConfig.batchSize);
		}else {
			return 0;
		}
	}

	/**
	 * Returns how many items the server sent, before any overlapping ones are dropped, or 0 on bad
	 * arguments, a null response or an empty page.
	 */
	private int loadPlaylists(int offset, int count) {
		int loadedCount = 0;
		Log.i(logTag, "MiSoundProxy====AllChannel====loadChannelList-------------offset=" + offset + ",count=" + count);
		if (offset >= 0 && count > 0) {
			PlaylistList playlistList = MiSoundManager.getInstance().getPlaylists(offset, count);
			if (playlistList != null) {
				Log.i(logTag, "MiSoundProxy====AllChannel====loadChannelList-------------playlistList: return=" + playlistList.startIndex + ", real size="
						+ playlistList.playlists.size());
				synchronized (lock) {
					// totalCount and version are taken from every response, even one that brings
					// no items.
					this.totalCount = (int) playlistList.count;
					this.version = playlistList.parentId;
					if (playlistList.playlists != null && playlistList.playlists.size() > 0) {
						loadedCount = playlistList.playlists.size();

						if (this.startIndex != -1 && this.endIndex != -1) {
							Range rangePlaylist = new Range(offset, offset + playlistList.playlists.size() - 1);
							Range rangeCache = new Range(this.startIndex, this.endIndex);
							Range nextRange = unionRange(rangePlaylist, rangeCache);

							// A null union means the page neither overlaps nor touches the window,
							// so the window is replaced with the page.
							if (nextRange != null) {
								if (nextRange.start < this.startIndex) {
									// Drop the loaded items that overlap the head of the cache
									int remainCount = nextRange.start + playlistList.playlists.size() - 1 - this.startIndex + 1;
									if (remainCount >= 0) {
										for (int i = remainCount; i > 0; --i) {
											playlistList.playlists.remove(playlistList.playlists.size() - 1);
										}
									}
									playlists.addAll(0, playlistList.playlists);
								} else if (nextRange.end > this.endIndex) {
									// Drop the loaded items that overlap the tail of the cache
									int partCount = this.endIndex - offset + 1;
									if (offset <= this.endIndex) {
										for (int i = partCount; i > 0; --i) {
											playlistList.playlists.remove(0);
										}
									}
									playlists.addAll(playlistList.playlists);
								}

								this.startIndex = nextRange.start;
								// endIndex is taken from the list size, so it follows the items
								// actually kept. A page lying wholly inside the window adds
								// nothing and leaves the window unchanged.
								this.endIndex = this.startIndex + playlists.size() - 1;
							} else {
								playlists.clear();
								playlists.addAll(playlistList.playlists);

								this.startIndex = offset;
								this.endIndex = offset + playlistList.playlists.size() - 1;
							}
						} else {
							playlists.clear();
							playlists.addAll(playlistList.playlists);

							this.startIndex = offset;
							this.endIndex = this.startIndex + playlistList.playlists.size() - 1;
						}
						// loadedCount tracks the cached list size, while the local loadedCount
						// returned below counts the fetched page.
						this.loadedCount = playlists.size();
					} else {
						Log.i(logTag, "MiSoundProxy====AllChannel======loadChannelList----------return 0 audios");
					}
				}
			} else {
				Log.i(logTag, "MiSoundProxy====AllChannel======loadChannelList----------return null");
			}
		}

		Log.i(logTag, "MiSoundProxy====AllChannel======loadChannelList-------------(" + this.version + "," + this.startIndex + "," + this.endIndex + ","
				+ this.playlists.size() + "," + this.totalCount + ")");

		return loadedCount;
	}

	/**
	 * Inclusive index range; both ends default to -1.
	 */
	private class Range {
		public int start = -1;
		public int end = -1;

		public Range() {
		}

		public Range(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	// Returns the union of two ranges if they overlap or touch, otherwise null
	private Range unionRange(Range range1, Range range2) {
		if (range1 == null || range2 == null) {
			return null;
		}

		Range firstRange = null;
		Range secondRange = null;
		Range unionRange = null;

		// Orders the two ranges by start, and by end when the starts are equal, so that firstRange
		// begins no later than secondRange.
		if (range1.start < range2.start) {
			firstRange = range1;
		} else if (range1.start == range2.start) {
			if (range1.end <= range2.end) {
				firstRange = range1;
			} else {
				firstRange = range2;
			}
		} else {
			firstRange = range2;
		}

		if (firstRange == range1) {
			secondRange = range2;
		} else {
			secondRange = range1;
		}

		// Touching ranges also merge: (0,9) and (10,19) give (0,19), while (0,9) and (11,19) give
		// null.
		if (firstRange.end + 1 >= secondRange.start) {
			unionRange = new Range();
			unionRange.start = firstRange.start;
			unionRange.end = Math.max(firstRange.end, secondRange.end);

			Log.i(logTag, "MiSoundProxy====AllChannel==getUnionVector()=(" + range1.start + "," + range1.end + ") 并 (" + range2.start + "," + range2.end + ") = ("
					+ unionRange.start + "," + unionRange.end + ")");
		} else {
			Log.i(logTag, "MiSoundProxy====AllChannel==getUnionVector()=(" + range1.start + "," + range1.end + ") bing (" + range2.start + "," + range2.end + ") = (,)");
		}

		return unionRange;
	}
}
