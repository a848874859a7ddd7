// Stand-in of the host platform, not part of the library: a multi-language text as the ORM loads it.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
