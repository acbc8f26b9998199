/*
 * Shared constants for the config manager: a log tag, two mode strings, config key names and
 * integer result codes, plus two empty marker annotations.
 */
package tv.athena.config.manager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ConfigDefine {
    String TAG = "AppConfig";
    String BSS_MODE_ALL = "all";
    String BSS_MODE_NEWEST = "newest";
    interface Key {
        String REFRESH_INTERVAL_TIME = "refresh_interval_time";
        String UNSHARP_ENABLE = "unsharp_enable";
    }
    int RESULT_OK = 0;
    int RESULT_FILTER_FAILED = 0x01;  // filter 未成功
    int RESULT_INVALID = 0x02;       //无效的参数
    int RESULT_FAILED = 0x63;
    /**
     * SOURCE retention drops this annotation at compile time, so reflection never sees it at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Result{

    }

    @Retention(RetentionPolicy.SOURCE)
    @interface BssMode {

    }
}
