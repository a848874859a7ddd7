// Stand-in of the host platform, not part of the library: the current language of the request.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return zh_CN;
    }
}
