// Stand-in for the Belsario casting SDK's start options.
package tv.belsario.api;

public class BelsarioOptions {
    private LayoutsConfig layoutsConfig = new LayoutsConfig();

    private BelsarioOptions() {}

    public void setLayoutsConfig(LayoutsConfig layoutsConfig) { this.layoutsConfig = layoutsConfig; }

    public LayoutsConfig getLayoutsConfig() { return layoutsConfig; }

    public static class Builder {
        public BelsarioOptions build() { return new BelsarioOptions(); }
    }
}
