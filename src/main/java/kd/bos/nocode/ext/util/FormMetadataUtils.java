package kd.bos.nocode.ext.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.nocode.property.INoCodeRefBillProp;

public class FormMetadataUtils {

    private FormMetadataUtils() {
    }

    /**
     * Whether the form's metadata exists.
     */
    public static boolean existByFormNumber(String formNumber) {
        try {
            EntityMetadataCache.getDataEntityType(formNumber);
            return true;
        } catch (KDException e) {
            return false;
        }
    }

    /**
     * Whether the bill that the property references is gone.
     */
    public static boolean isRefBillDeleted(INoCodeRefBillProp prop) {
        return !existByFormNumber(prop.getBillEntityNumber());
    }
}
