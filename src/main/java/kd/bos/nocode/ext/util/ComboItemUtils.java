/*
 * Converts ValueMapItem combo options to ValueMapItemVO objects one for one, keeping list order;
 * an empty list gives an empty list.
 */
package kd.bos.nocode.ext.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.ext.constant.ValueMapItemVO;

public class ComboItemUtils {

    private ComboItemUtils() {
    }

    public static List<ValueMapItemVO> buildComboItemsVO(List<ValueMapItem> items) {
        return items.stream().map(item -> new ValueMapItemVO(item.getValue(), item.getName())).collect(Collectors.toList());
    }
}
