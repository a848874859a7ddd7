// Stand-in of the host platform, not part of the library: resource texts, here the given text itself.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    /**
     * Returns the text with its arguments filled in; without arguments it is returned as it is.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
