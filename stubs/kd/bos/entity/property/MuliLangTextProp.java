// Stand-in of the host platform, not part of the library: a text with a value per language.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name) {
        super(name);
    }
}
