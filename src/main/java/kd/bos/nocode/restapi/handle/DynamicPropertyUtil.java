/*
 * Static type checks on properties: whether a property is skipped during formatting, and whether a
 * data-model name matches the simple class name of an entry, multi-basedata or attachment, or flex
 * property type.
 */
package kd.bos.nocode.restapi.handle;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.mservice.svc.attach.IAttachmentProp;

/**
 * @Class {@link DynamicPropertyUtil}
 * @Description 属性类型判断工具类
 **/
public class DynamicPropertyUtil {
    /**
     * 私有化构造器
     **/
    private DynamicPropertyUtil() {
    }

    /**
     * 多语言文本字段和引用 id 的长整型字段不参与处理
     *
     * @param property 属性
     * @return boolean
     */
    public static boolean notIncludeProperty(IDataEntityProperty property) {
        // `&&` binds tighter than `||`, so a property is skipped when it is named
        // "multilanguagetext", or when it is a LongProp that is a reference id.
        return "multilanguagetext".equals(property.getName())
                || property instanceof LongProp && ((LongProp) property).isRefId();
    }

    /**
     * Matches the bare simple class name, e.g. "EntryProp"; a fully qualified name never matches.
     */
    public static boolean isEntry(String dataModel) {
        return EntryProp.class.getSimpleName().equals(dataModel)
                || SubEntryProp.class.getSimpleName().equals(dataModel)
                || LinkEntryProp.class.getSimpleName().equals(dataModel)
                || TreeEntryProp.class.getSimpleName().equals(dataModel);
    }

    public static boolean isMb(String dataModel) {
        return MulBasedataProp.class.getSimpleName().equals(dataModel)
                || IAttachmentProp.class.getSimpleName().equals(dataModel);
    }

    public static boolean isFlex(String dataModel) {
        return FlexProp.class.getSimpleName().equals(dataModel);
    }
}
