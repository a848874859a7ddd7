/*
 * Checks how PropertyHandleFactory picks a handle class for each property of the t_order fixture,
 * with and without the Qing flag. It also checks that a property of an unknown kind is refused
 * with a message naming its path and Java class, and that tryGetPropertyHandle gives null instead
 * of a handle for such properties. Finally, it checks that createHandle builds the handle's full
 * property name from the parent path, where "$" stands for the bill itself.
 */
package kd.bos.nocode.restapi.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.Host;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.prop.AttachmentPropHandle;
import kd.bos.nocode.restapi.handle.prop.BasedataPropHandle;
import kd.bos.nocode.restapi.handle.prop.ComboPropHandle;
import kd.bos.nocode.restapi.handle.prop.CommonPropHandle;
import kd.bos.nocode.restapi.handle.prop.DateTimePropHandle;
import kd.bos.nocode.restapi.handle.prop.DecimalPropHandle;
import kd.bos.nocode.restapi.handle.prop.EntryPropHandle;
import kd.bos.nocode.restapi.handle.prop.FlexPropHandle;
import kd.bos.nocode.restapi.handle.prop.ItemClassPropHandle;
import kd.bos.nocode.restapi.handle.prop.ItemClassTypePropHandle;
import kd.bos.nocode.restapi.handle.prop.MaterielPropHandle;
import kd.bos.nocode.restapi.handle.prop.MulBasedataPropHandle;
import kd.bos.nocode.restapi.handle.prop.MulRefBillPropHandle;
import kd.bos.nocode.restapi.handle.prop.MuliLangTextPropHandle;
import kd.bos.nocode.restapi.handle.prop.NoCodeComboPropHandle;
import kd.bos.nocode.restapi.handle.prop.RefBillPropHandle;
import kd.bos.nocode.restapi.handle.prop.TextPropHandle;
import kd.bos.nocode.restapi.handle.prop.qing.DateTimePropQingHandle;
import kd.bos.nocode.restapi.handle.prop.qing.NoCodeComboPropQingHandle;

import org.junit.jupiter.api.Test;

class PropertyHandleFactoryTest {

    /**
     * Uses "$" as the parent path, so every property is looked up at the root. It returns the
     * concrete class, so assertEquals demands that exact class, not a subclass.
     */
    private static Class<?> handleOf(String name, boolean isQing) {
        return PropertyHandleFactory.getPropertyHandle("$", Host.orderProperty(name), isQing).getClass();
    }

    @Test
    void eachPropertyTypeGetsItsHandle() {
        // Several properties share one handle class: both customer and creator go to
        // BasedataPropHandle. The two combos differ: tags takes the no-code combo handle, while
        // level takes the plain one. Phone falls through to CommonPropHandle.
        Object[][] expected = {
                {"title", MuliLangTextPropHandle.class}, {"entry", EntryPropHandle.class},
                {"customer", BasedataPropHandle.class}, {"creator", BasedataPropHandle.class},
                {"material", MaterielPropHandle.class}, {"flex", FlexPropHandle.class}, {"item", ItemClassPropHandle.class},
                {"att", AttachmentPropHandle.class}, {"mb", MulBasedataPropHandle.class},
                {"itemtype", ItemClassTypePropHandle.class}, {"contract", RefBillPropHandle.class},
                {"contracts", MulRefBillPropHandle.class}, {"tags", NoCodeComboPropHandle.class},
                {"orderdate", DateTimePropHandle.class}, {"amount", DecimalPropHandle.class},
                {"billno", TextPropHandle.class}, {"level", ComboPropHandle.class}, {"phone", CommonPropHandle.class}};
        // Passes the field name as the failure message, so a mismatch names the property that got
        // the wrong handle.
        for (Object[] pair : expected) {
            assertEquals(pair[1], handleOf((String) pair[0], false), (String) pair[0]);
        }
        // The Qing flag swaps the handle only for some properties. Tags and orderdate get Qing
        // variants, while billno keeps TextPropHandle.
        assertEquals(NoCodeComboPropQingHandle.class, handleOf("tags", true));
        assertEquals(DateTimePropQingHandle.class, handleOf("orderdate", true));
        assertEquals(TextPropHandle.class, handleOf("billno", true));
    }

    @Test
    void unsupportedTypeIsRefusedWithItsMessage() {
        // Implements just a name and a null value, so the property matches none of the kinds the
        // factory knows.
        IDataEntityProperty foreign = new IDataEntityProperty() {
            @Override
            public String getName() {
                return "odd";
            }

            @Override
            public Object getValue(DynamicObject dataEntity) {
                return null;
            }
        };
        RestApiException e = assertThrows(RestApiException.class, () -> PropertyHandleFactory.getPropertyHandle("entry", foreign));
        // The message joins the parent path and the name with a dot, with no space before the type
        // text, followed by the class name. For this anonymous class that name is the outer class
        // name plus "$1".
        assertEquals("暂不支持属性 entry.odd类型 " + foreign.getClass().getName(), e.getMessage());
        // Where getPropertyHandle throws, tryGetPropertyHandle gives null.
        assertNull(PropertyHandleFactory.tryGetPropertyHandle(foreign));
    }

    @Test
    void tryGetPropertyHandleGivesOnlyDedicatedHandles() {
        // Contrasts a bare TextProp, which gets no dedicated handle, with t_order's billno
        // property, which does.
        assertNull(PropertyHandleFactory.tryGetPropertyHandle(new TextProp("plain")));
        assertNotNull(PropertyHandleFactory.tryGetPropertyHandle(Host.orderProperty("billno")));
    }

    @Test
    void createHandleSetsTheParentPath() {
        // With parent "entry", the full name is "entry.billno". With the root "$", the prefix is
        // dropped and the name is just "billno". Both overloads of createHandle set it.
        AbstractPropertyHandle<?> handle = (AbstractPropertyHandle<?>) PropertyHandleFactory.createHandle(
                1L, "t_order", "entry", Host.orderProperty("billno"), Collections.emptyMap());
        assertEquals("entry.billno", handle.getCurrFullPropName());
        handle = (AbstractPropertyHandle<?>) PropertyHandleFactory.createHandle("$", Host.orderProperty("billno"), Collections.emptySet());
        assertEquals("billno", handle.getCurrFullPropName());
    }
}
