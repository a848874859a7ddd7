// Stand-in of the host platform, not part of the library: a text with a value per language, shown
// in the current language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    /**
     * The value in the current language.
     */
    public LocaleString(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public String getLocaleValue() {
        return get(Lang.get().toString());
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
