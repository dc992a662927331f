/*
 * Defines what a music source provides: songs of an album or playlist, a page of songs, or a top
 * list. Each result comes back through a ResultCallback tagged with the caller's requestId.
 */
package com.mi.umi.controlpoint.source.cp;

public interface MusicProvider extends ProviderBase {
    void fetchAlbumSongs(long requestId, String type, String id, int offset, int limit, ResultCallback callback);

    void fetchPlaylistSongs(long requestId, String type, String id, int offset, int limit, ResultCallback callback);

    void fetchSongs(long requestId, String id, int offset, int limit, ResultCallback callback);

    void fetchTopList(long requestId, ResultCallback callback);
}
