/*
 * An AttachmentProp subtype that no-code forms use as their own attachment field type; it adds
 * only a name constructor.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.AttachmentProp;

/**
 * @description: 无代码附件字段，每行的 fbasedataid 为 bd_attachment
 */
public class NoCodeAttachmentProp extends AttachmentProp {

    public NoCodeAttachmentProp(String name) {
        super(name);
    }
}
