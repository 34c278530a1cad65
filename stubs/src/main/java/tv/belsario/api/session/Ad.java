// Stand-in for the Belsario casting SDK's ad in a video status: which ad, and how far it has played
// (milliseconds).
package tv.belsario.api.session;

public class Ad {
    private final AdInfo adInfo;
    private final AdStatus adStatus;

    public Ad(String id, long duration, long position) {
        this.adInfo = new AdInfo(id);
        this.adStatus = new AdStatus(duration, position);
    }

    public AdInfo getAdInfo() { return adInfo; }

    public AdStatus getAdStatus() { return adStatus; }

    @Override
    public String toString() { return "Ad(" + adInfo.getId() + ")"; }

    public static class AdInfo {
        private final String id;

        AdInfo(String id) { this.id = id; }

        public String getId() { return id; }
    }

    public static class AdStatus {
        private final long duration;
        private final long position;

        AdStatus(long duration, long position) {
            this.duration = duration;
            this.position = position;
        }

        public long getDuration() { return duration; }

        public long getPosition() { return position; }
    }
}
