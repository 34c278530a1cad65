// Stand-in for the Belsario casting SDK's stream info: what the TV is to load.
package tv.belsario.api;

public class VideoStreamInfo {
    private String guid;
    private String videoURL;

    public void setGUID(String guid) { this.guid = guid; }

    public String getGUID() { return guid; }

    public void setVideoURL(String videoURL) { this.videoURL = videoURL; }

    public String getVideoURL() { return videoURL; }

    @Override
    public String toString() { return "VideoStreamInfo(" + guid + ", " + videoURL + ")"; }
}
