/*
 * Converts multilingual text fields. Query rows become a LocaleString built from the first row's
 * string, and formatting returns the current locale's text, or null for a null value.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;

public class MuliLangTextPropHandle extends AbstractPropertyHandle<MuliLangTextProp> {

    public MuliLangTextPropHandle(MuliLangTextProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        super.checkNull(sourceList, target);
        // Only the first row counts; any further rows in sourceList are ignored.
        target.set(prop, new LocaleString(sourceList.get(0).getString(getCurrFullPropName())));
    }

    @Override
    public Object formatValue(DynamicObject source) {
        ILocaleString localeString = source.getLocaleString(propName);
        return formatValue0(localeString);
    }


    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        // Each element must be an ILocaleString or null, and null elements stay null in the
        // result.
        return sourceValueList.stream().map(e -> formatValue0((ILocaleString) e)).collect(Collectors.toList());
    }

    private Object formatValue0(ILocaleString localeString) {
        return localeString == null ? null : localeString.getLocaleValue();
    }
}
