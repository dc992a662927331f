/*
 * Defines what a radio source provides: category, channel, album, program and playlist listings,
 * hot and recommended content, and program search. Most requests report through a ResultCallback
 * tagged with requestId. The two getAudioList methods instead return an AudioList directly to the
 * caller.
 */
package com.mi.umi.controlpoint.source.cp;

import android.content.Context;

import com.mi.umi.controlpoint.data.aidl.AudioList;

public interface RadioProvider extends ProviderBase {
    /**
     * Takes four positional string arguments plus an offset and limit window; their meaning is
     * decided by each implementation.
     */
    AudioList getAudioList(long requestId, String first, String second, String third, String fourth, int offset, int limit);

    AudioList getAudioListByPage(String id, int offset, int limit);

    void fetchAlbums(long requestId, String id, int offset, int limit, ResultCallback callback);

    void fetchCategories(long requestId, ResultCallback callback);

    void fetchChannels(long requestId, String id, ResultCallback callback);

    void fetchHot(long requestId, Context context, ResultCallback callback);

    void fetchPlaylist(long requestId, String type, String id, int offset, int limit, ResultCallback callback);

    void fetchPrograms(long requestId, String type, String id, int offset, int limit, ResultCallback callback);

    void fetchRecommend(long requestId, Context context, ResultCallback callback);

    void searchPrograms(long requestId, String first, String second, String third, String fourth, String fifth, int offset, int limit, boolean flag, ResultCallback callback);
}
