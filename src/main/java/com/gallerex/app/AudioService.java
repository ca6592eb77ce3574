/*
 * Holds the playlist most recently handed over by PlaylistManager, from a load or an expand, and
 * returns it to callers; each hand-off just replaces the previous reference.
 */
package com.gallerex.app;

/**
 * The player's side of the playlist hand-off: it keeps the playlist handed to it as the one it
 * plays. This is a plain stand-in for the audio player; it has no playback engine.
 */
public final class AudioService {
    /**
     * Volatile so a playlist set on the PlaylistManager worker thread is seen by readers on other
     * threads.
     */
    private static volatile Playlist playlist; ///< the playlist the player plays

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
