// Stand-in for the host platform: an app and the cloud it belongs to.
package kd.bos.entity;

public class AppInfo {

    private final String cloudId;

    public AppInfo(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudId() {
        return cloudId;
    }
}
