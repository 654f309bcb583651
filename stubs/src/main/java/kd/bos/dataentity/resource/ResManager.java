// Stand-in for the host platform's ResManager (kd.bos.dataentity.resource): written from the project's calls.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

/** Returns the given text (one language), formatted with the arguments when there are any. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
