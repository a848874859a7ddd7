// Stand-in of the host platform, not part of the library: an attachment field, rows of bd_attachment.
package kd.bos.entity.property;

import kd.bos.mservice.svc.attach.IAttachmentProp;

public class AttachmentProp extends MulBasedataProp implements IAttachmentProp {
    public AttachmentProp(String name) {
        super(name, "bd_attachment", null, "fpkid");
    }
}
