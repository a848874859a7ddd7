// Stand-in of the host platform, not part of the library: builds attachment urls. The base
// address is the system property "kd.url.base", on this machine by default.
package kd.bos.url;

public class UrlService {
    private UrlService() {
    }

    public static String getAttachmentFullUrl(String path) {
        return System.getProperty("kd.url.base", "http://localhost:8080/ierp") + "/attachment/download.do?path=" + path;
    }
}
