// Stand-in for the host platform: apps' cloud ids come from the scenario's "apps" section { appId: cloudId }.
package kd.bos.entity;

import kd.bos.host.Store;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(Store.scenario("apps").path(appId).asText(null));
    }
}
