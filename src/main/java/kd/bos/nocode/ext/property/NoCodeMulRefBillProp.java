package kd.bos.nocode.ext.property;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 无代码多选引用单据字段，值为以逗号分隔的引用单据 id
 */
public class NoCodeMulRefBillProp extends TextProp implements INoCodeRefBillProp {

    private final String billEntityId;

    private final String propsDisplay;

    public NoCodeMulRefBillProp(String name, String billEntityId, String propsDisplay) {
        super(name);
        this.billEntityId = billEntityId;
        this.propsDisplay = propsDisplay;
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    @Override
    public String getBillEntityNumber() {
        return billEntityId;
    }

    @Override
    public String getPropsDisplay() {
        return propsDisplay;
    }

    /**
     * Loads the referenced bills whose ids the comma-separated text holds; ids that match no bill,
     * a text that is not a number included, load nothing.
     */
    public DynamicObject[] loadRefBillObjects(String ids, String fields) {
        if (StringUtils.isBlank(ids)) {
            return new DynamicObject[0];
        }
        QFilter idFilter = new QFilter("id", "in", Arrays.asList(ids.split(",")));
        return BusinessDataServiceHelper.load(billEntityId, fields, idFilter.toArray());
    }
}
