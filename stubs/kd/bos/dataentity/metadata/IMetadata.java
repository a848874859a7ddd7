// Stand-in of the host platform, not part of the library: anything that has a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
