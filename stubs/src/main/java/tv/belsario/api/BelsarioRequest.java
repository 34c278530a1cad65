// Stand-in for the Belsario casting SDK's play request: the app's video, its link, the start position.
package tv.belsario.api;

public class BelsarioRequest {
    private final Object video;
    private final String url;
    private final long startPosition;

    public BelsarioRequest(Object video, String url, long startPosition) {
        this.video = video;
        this.url = url;
        this.startPosition = startPosition;
    }

    public Object getVideo() { return video; }

    public String getUrl() { return url; }

    public long getStartPosition() { return startPosition; }
}
