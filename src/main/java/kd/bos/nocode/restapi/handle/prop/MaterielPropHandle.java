/*
 * Handles material fields exactly as base data fields: both copy overrides call the
 * BasedataPropHandle versions and add nothing, so all behavior lives in that parent.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MaterielProp;

public class MaterielPropHandle extends BasedataPropHandle {

    public MaterielPropHandle(MaterielProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target, boolean useFormatStringValue) {
        super.copyValue(source, target, useFormatStringValue);
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        super.copyValue(sourceList, target);
    }
}
