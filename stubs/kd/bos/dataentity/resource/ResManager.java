// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// gives the text as written.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
