// Stand-in for the host platform's resources: the text is returned as written; given arguments fill both
// {0}-style and %s / %1$s-style placeholders.
package kd.bos.dataentity.resource;

import java.util.regex.Pattern;

public class ResManager {

    private static final Pattern FORMAT = Pattern.compile("%(\\d+\\$)?[sd]");

    public static String loadKDString(String text, String key, String resource, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        try {
            return FORMAT.matcher(text).find() ? String.format(text, args) : text;
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }
}
