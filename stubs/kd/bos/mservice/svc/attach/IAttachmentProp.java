// Stand-in of the host platform, not part of the library: marks attachment properties.
package kd.bos.mservice.svc.attach;

public interface IAttachmentProp {
}
