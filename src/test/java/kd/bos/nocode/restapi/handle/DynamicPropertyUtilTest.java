/*
 * Tests two groups of checks: which properties notIncludeProperty skips, and how the data-model
 * checks classify simple class names.
 */
package kd.bos.nocode.restapi.handle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

import org.junit.jupiter.api.Test;

class DynamicPropertyUtilTest {

    @Test
    void notIncludePropertySkipsMultiLanguageTextAndReferenceIds() {
        // A text property named multilanguagetext and a LongProp built with true and named
        // customer_id are skipped; plain id and name are kept.
        assertTrue(DynamicPropertyUtil.notIncludeProperty(new TextProp("multilanguagetext")));
        assertTrue(DynamicPropertyUtil.notIncludeProperty(new LongProp("customer_id", true)));
        assertFalse(DynamicPropertyUtil.notIncludeProperty(new LongProp("id")));
        assertFalse(DynamicPropertyUtil.notIncludeProperty(new TextProp("name")));
    }

    @Test
    void dataModelChecksMatchSimpleClassNames() {
        // isEntry accepts the four simple entry class names, but a fully qualified name returns
        // false. isMb accepts the attachment interface name as well as MulBasedataProp.
        for (String entry : new String[]{"EntryProp", "SubEntryProp", "LinkEntryProp", "TreeEntryProp"}) {
            assertTrue(DynamicPropertyUtil.isEntry(entry), entry);
        }
        assertFalse(DynamicPropertyUtil.isEntry("kd.bos.entity.property.EntryProp"));
        assertTrue(DynamicPropertyUtil.isMb("MulBasedataProp"));
        assertTrue(DynamicPropertyUtil.isMb("IAttachmentProp"));
        assertFalse(DynamicPropertyUtil.isMb("EntryProp"));
        assertTrue(DynamicPropertyUtil.isFlex("FlexProp"));
        assertFalse(DynamicPropertyUtil.isFlex("BasedataProp"));
    }
}
