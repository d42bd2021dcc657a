package sdk;

/**
 * Options handed to {@link SdkInitializer#init}: whether the embedded SDK runs, whether it logs
 * in debug mode, and the tag it logs and stores its data under.
 */
public class SdkOptions {
    private boolean debug;
    private boolean enabled;
    private String tag;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    boolean isDebug() {
        return debug;
    }

    boolean isEnabled() {
        return enabled;
    }

    String getTag() {
        return tag;
    }
}
