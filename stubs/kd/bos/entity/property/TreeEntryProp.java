// Stand-in of the host platform, not part of the library: an entry of its own kind.
package kd.bos.entity.property;

public class TreeEntryProp extends EntryProp {
    public TreeEntryProp(String name) {
        super(name);
    }
}
