/*
 * A complex property that references one bill of another entity, named by billEntityId, with
 * propsDisplay listing the display fields. getComplexType first checks through FormMetadataUtils
 * that the entity's metadata exists, and only then wraps it in a RefEntityType. This way a
 * reference to an unregistered entity gives null instead of reaching the cache lookup, which
 * FormMetadataUtils treats as throwing KDException.
 */
package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RefEntityType;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * @description: 无代码引用单据字段，值为引用单据
 */
public class NoCodeRefBillProp extends DynamicComplexProperty implements INoCodeRefBillProp {

    private final String billEntityId;

    private final String propsDisplay;

    public NoCodeRefBillProp(String name, String billEntityId, String propsDisplay) {
        super(name);
        this.billEntityId = billEntityId;
        this.propsDisplay = propsDisplay;
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    /**
     * It returns the same id as getBillEntityId, so callers that go through INoCodeRefBillProp see
     * the same entity.
     */
    @Override
    public String getBillEntityNumber() {
        return billEntityId;
    }

    @Override
    public String getPropsDisplay() {
        return propsDisplay;
    }

    /**
     * The referenced bill's type as a reference holds it; null when that bill no longer exists.
     */
    @Override
    public RefEntityType getComplexType() {
        // The Host test setup points "gone" at t_deleted, which is never registered, so that
        // property takes this path and returns null.
        if (!FormMetadataUtils.existByFormNumber(billEntityId)) {
            return null;
        }
        return new RefEntityType(EntityMetadataCache.getDataEntityType(billEntityId));
    }
}
