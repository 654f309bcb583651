// Stand-in for the treasury base library's TmcAppCache (kd.tmc.fbp.common.helper): written from the project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/** The application cache region of an app, form and key. */
public class TmcAppCache {
    private TmcAppCache() {
    }

    public static IAppCache get(String appId, String formId, String key) {
        return AppCache.get(appId + "/" + formId + "/" + key);
    }
}
