// Stand-in of the host platform, not part of the library: an entry of its own kind.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name) {
        super(name);
    }
}
