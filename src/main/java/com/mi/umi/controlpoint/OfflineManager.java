package com.mi.umi.controlpoint;

import android.content.Context;

import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.PlaylistList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The subscribed albums and radios of a speaker without the playlist protocol, kept on the phone
 * (one file per device id) in the form the speaker's playlist list has: id "PL:n", creator the
 * cover, description the playlist type, coverUrl the provider and tagline the provider's id.
 */
public class OfflineManager {

    private final Context context;

    public OfflineManager(Context context) {
        this.context = context;
    }

    private File file(String devId) {
        return new File(context.getFilesDir(), "offline_" + devId);
    }

    /**
     * Element 0 is the update id (Long), element 1 the playlists; an element 2 is present when the
     * stored file exists but could not be read.
     */
    @SuppressWarnings("unchecked")
    private synchronized Object[] load(String devId) {
        try (FileInputStream fin = new FileInputStream(file(devId)); ObjectInputStream in = new ObjectInputStream(fin)) {
            return new Object[]{in.readLong(), in.readObject()};
        } catch (FileNotFoundException e) {
            return new Object[]{0L, new ArrayList<Playlist>()};
        } catch (Exception e) {
            return new Object[]{0L, new ArrayList<Playlist>(), e};
        }
    }

    private synchronized boolean save(String devId, long updateId, ArrayList<Playlist> playlists) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(devId)))) {
            out.writeLong(updateId);
            out.writeObject(playlists);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized boolean createPlaylists(String devId, ArrayList<AlbumOrRadio> albums) {
        Object[] state = load(devId);
        if (state.length > 2) return false;
        ArrayList<Playlist> playlists = (ArrayList<Playlist>) state[1];
        long updateId = (Long) state[0] + 1;
        for (AlbumOrRadio album : albums) {
            Playlist playlist = new Playlist();
            playlist.id = "PL:" + (updateId * 1000 + playlists.size());
            playlist.title = album.title;
            playlist.creator = album.coverUrl;
            playlist.description = album.isStream ? "stream" : "radio";
            playlist.coverUrl = String.valueOf(album.kind);
            playlist.tagline = album.id;
            playlist.dateAdded = updateId;
            playlists.add(playlist);
        }
        return save(devId, updateId, playlists);
    }

    /**
     * Counts as the speaker's browse gives them: startIndex the number returned, count the total,
     * parentId the update id.
     */
    @SuppressWarnings("unchecked")
    public PlaylistList browsePlaylists(String devId, int offset, int limit) {
        Object[] state = load(devId);
        ArrayList<Playlist> playlists = (ArrayList<Playlist>) state[1];
        PlaylistList list = new PlaylistList();
        for (int i = Math.max(offset, 0); i < playlists.size() && list.playlists.size() < limit; i++) {
            list.playlists.add(playlists.get(i));
        }
        list.startIndex = list.playlists.size();
        list.count = playlists.size();
        list.parentId = (Long) state[0];
        return list;
    }

    /**
     * Only the playlists are kept here, not their tracks, so the list is empty.
     */
    public AudioList browsePlaylistAudios(String devId, String playlistId, int offset, int limit) {
        AudioList list = new AudioList();
        list.folderId = (Long) load(devId)[0];
        return list;
    }

    /**
     * ids are 1-based places in the list, positions the 0-based places they move to, one per id;
     * an empty position removes that playlist. Returns the new update id, or -1.
     */
    @SuppressWarnings("unchecked")
    public synchronized long reorderPlaylists(String devId, String ids, String positions) {
        Object[] state = load(devId);
        if (state.length > 2) return -1;
        ArrayList<Playlist> playlists = (ArrayList<Playlist>) state[1];
        String[] idArray = ids.split(","), posArray = positions.split(",", -1);
        Playlist[] moved = new Playlist[idArray.length];
        try {
            for (int i = 0; i < idArray.length; i++) moved[i] = playlists.get(Integer.parseInt(idArray[i].trim()) - 1);
            for (Playlist playlist : moved) playlists.remove(playlist);
            for (int target = 0; target <= playlists.size() + moved.length; target++) {
                for (int i = 0; i < moved.length; i++) {
                    if (i < posArray.length && !posArray[i].trim().isEmpty() && Integer.parseInt(posArray[i].trim()) == target) {
                        playlists.add(Math.min(target, playlists.size()), moved[i]);
                    }
                }
            }
        } catch (RuntimeException e) {
            return -1;
        }
        long updateId = (Long) state[0] + 1;
        return save(devId, updateId, playlists) ? updateId : -1;
    }
}
