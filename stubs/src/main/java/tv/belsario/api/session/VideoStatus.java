// Stand-in for the Belsario casting SDK's video status from the TV, with the ad playing, if any.
package tv.belsario.api.session;

public class VideoStatus {
    public static final int PLAYING = 2;
    private static final String[] STATE_NAMES = {"UNKNOWN", "STARTED", "PLAYING", "PAUSED", "BUFFERING",
            "LOADING", "ERROR", "STOPPED", "ENDED", "STOPPED_ON_DISCONNECT"};

    private final String guid;
    private final String title;
    private final int playerState;
    private final long streamPosition;
    private final long streamDuration;
    private final Ad ad;

    public VideoStatus(String guid, String title, int playerState, long streamPosition, long streamDuration, Ad ad) {
        this.guid = guid;
        this.title = title;
        this.playerState = playerState;
        this.streamPosition = streamPosition;
        this.streamDuration = streamDuration;
        this.ad = ad;
    }

    public String getGuid() { return guid; }

    public String getTitle() { return title; }

    public int getPlayerState() { return playerState; }

    public String getPlayerStateString() {
        return playerState > 0 && playerState < STATE_NAMES.length ? STATE_NAMES[playerState] : STATE_NAMES[0];
    }

    public long getStreamPosition() { return streamPosition; }

    public long getStreamDuration() { return streamDuration; }

    public Ad getAd() { return ad; }

    @Override
    public String toString() { return "VideoStatus(" + guid + ", " + getPlayerStateString() + ", ad=" + ad + ")"; }
}
