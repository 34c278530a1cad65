// Stand-in for the Belsario casting SDK's video metadata.
package tv.belsario.api;

import org.json.JSONObject;

public class VideoMetadata {
    private String guid;
    private String title;
    private String imageURL;
    private boolean live;
    private JSONObject customMetadata;

    public void setGUID(String guid) { this.guid = guid; }

    public String getGUID() { return guid; }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }

    public void setImageURL(String imageURL) { this.imageURL = imageURL; }

    public String getImageURL() { return imageURL; }

    public void setLive(boolean live) { this.live = live; }

    public boolean isLive() { return live; }

    public void setCustomMetadata(JSONObject customMetadata) { this.customMetadata = customMetadata; }

    public JSONObject getCustomMetadata() { return customMetadata; }
}
