package kd.tmc.mon.common.helper;

import java.util.Collection;
import java.util.Map;

/**
 * 监控中心公共方法
 */
public class MonHelper {

    private MonHelper() {
    }

    /**
     * True for a value that is set: not null, not a blank text and not an empty collection or map.
     * Unlike EmptyUtil, a zero number counts as set.
     */
    public static boolean isNotEmpty(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof CharSequence) {
            return !value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        return true;
    }
}
