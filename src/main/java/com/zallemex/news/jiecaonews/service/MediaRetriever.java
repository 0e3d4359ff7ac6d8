/*
 * Holds TrackInfo, a value holder for one track's metadata that the constructor fills and the
 * getters read. Its fields are package-private, so code in this package can still change them, and
 * id has no getter.
 */
package com.zallemex.news.jiecaonews.service;

public class MediaRetriever {

    /**
     * Metadata of one track, as shown by the remote control client.
     */
    public static class TrackInfo {
        long id;
        String artist;
        String title;
        String album;
        long duration;

        public TrackInfo(long id, String artist, String title, String album, long duration) {
            this.id = id;
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.duration = duration;
        }

        public String getArtist() {
            return artist;
        }

        public String getTitle() {
            return title;
        }

        public String getAlbum() {
            return album;
        }

        public long getDuration() {
            return duration;
        }
    }
}
