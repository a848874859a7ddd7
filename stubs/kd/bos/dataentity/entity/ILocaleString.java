// Stand-in of the host platform, not part of the library: a text with a value per language.
package kd.bos.dataentity.entity;

import java.util.Collection;

public interface ILocaleString {
    String getLocaleValue();

    String getItem(String lang);

    String put(String lang, String value);

    Collection<String> values();
}
