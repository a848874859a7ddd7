// Stand-in of the host platform, not part of the library: a combo field and its items.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, ValueMapItem... comboItems) {
        super(name);
        this.comboItems = Arrays.asList(comboItems);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
