/*
 * Builds the shared test data once, in a static initializer. It registers the referenced types and
 * then t_order, marks phone for masking, hides t_secret's billname from view, saves the basedata,
 * flex data, attachment and contracts, and last saves both orders. The steps run in a fixed order:
 * each type is registered before records of it are created, and referenced records are saved
 * before the orders that hold them. The public constants expose saved records so tests can compare
 * primary keys. The helpers select, load, byId and date build the inputs that tests pass to the
 * library.
 */
package kd.bos.nocode;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeComboProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeTextProp;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The host's part for the tests: registers the order bill "t_order" with a field of each kind and
 * the types it refers to, and saves two orders: ORDER1 with every field set, ORDER2 nearly empty.
 */
public final class Host {
    /**
     * It is declared above the static block so it is set before the block runs, because static
     * initializers run in textual order. The block uses it both as orderdate and as the
     * attachment's createtime.
     */
    public static final Date ORDER_DATE = date("yyyy-MM-dd HH:mm", "2026-12-01 10:30");
    /**
     * Each of these final fields is assigned exactly once in the static block below.
     */
    public static final DynamicObject CUSTOMER1;
    public static final DynamicObject CUSTOMER2;
    public static final DynamicObject CONTRACT1;
    public static final DynamicObject CONTRACT_BLANK;
    public static final DynamicObject FLEX;
    public static final DynamicObject ORDER1;
    public static final DynamicObject ORDER2;

    static {
        register(new MainEntityType("t_user"), new MuliLangTextProp("name"));
        register(new MainEntityType("t_customer"), new TextProp("number"), new MuliLangTextProp("name"));
        // The masterid field references t_material itself, so one material can point at another as
        // its master, as M1 does with M0 below.
        register(new MainEntityType("t_material"), new TextProp("number"), new MuliLangTextProp("name"),
                new BasedataProp("masterid", "t_material"));
        register(new MainEntityType("bos_assistantdata_detail"), new TextProp("number"), new MuliLangTextProp("name"));
        // A flex record keeps all its field values as one JSON text in value.
        register(new MainEntityType("t_flexdata"), new TextProp("value"));
        // These are the columns that an attachment row's fbasedataid points to when
        // NoCodeAttachmentProp is used.
        register(new MainEntityType("bd_attachment"), new MuliLangTextProp("name"), new TextProp("url"),
                new LongProp("tempfile"), new TextProp("status"), new BasedataProp("creator", "t_user"),
                new MuliLangTextProp("description"), new DateTimeProp("createtime", "yyyy-MM-dd"),
                new TextProp("filesource"), new TextProp("type"), new LongProp("size"), new TextProp("uid"));
        // Both bills have only billname; the one on t_secret is made unviewable further down, and
        // t_contract backs both the single and the multi-select contract references.
        register(new NoCodeBillEntityType("t_contract"), new NoCodeTextProp("billname", null));
        register(new NoCodeBillEntityType("t_secret"), new NoCodeTextProp("billname", null));
        // These two options are shared by level, tags and the entry's kind.
        ValueMapItem low = new ValueMapItem("A", new LocaleString("Low"));
        ValueMapItem high = new ValueMapItem("B", new LocaleString("High"));
        EntryProp entry = new EntryProp("entry");
        // Each entry row carries a quantity, a contract reference and a combo, so entry-level
        // references and options are covered too.
        entry.getDynamicCollectionItemPropertyType().addProperty(new NoCodeDecimalProp("qty", 2, false, true))
                .addProperty(new NoCodeRefBillProp("entrycontract", "t_contract", "billname")).addProperty(new ComboProp("kind", low, high));
        // Among these fields, rate sets digit to false, making it a percentage. mb has no display
        // field while mbnum shows number, and gone points at the never-registered t_deleted. flex
        // uses flex id 7, matching the FlexEntityMetaUtils.register call below, and item takes its
        // type from itemtype.
        register(new NoCodeBillEntityType("t_order"), new NoCodeTextProp("billno", null), new NoCodeTextProp("password", "pwd"),
                new NoCodeDecimalProp("amount", 2, true, true), new NoCodeDecimalProp("rate", 2, false, false),
                new DateTimeProp("orderdate", "yyyy-MM-dd"), new ComboProp("level", low, high), new NoCodeComboProp("tags", low, high),
                new MuliLangTextProp("title"), new BasedataProp("customer", "t_customer"), new MaterielProp("material", "t_material"),
                new CreaterProp("creator", "t_user"), new ModifierProp("modifier", "t_user"),
                new MulBasedataProp("mb", "t_customer", null), new MulBasedataProp("mbnum", "t_customer", "number"),
                new NoCodeAttachmentProp("att"), entry, new NoCodeRefBillProp("contract", "t_contract", "billname"),
                new NoCodeMulRefBillProp("contracts", "t_contract", "billname"), new NoCodeRefBillProp("secretref", "t_secret", "billname"),
                new NoCodeRefBillProp("gone", "t_deleted", "billname"), new FlexProp("flex", "t_flexdata", 7),
                new ItemClassTypeProp("itemtype"), new ItemClassProp("item", "itemtype"), new TextProp("phone"));
        // DataSetPropertyHandleUtilsTest expects the masked form for ORDER1's phone, while
        // ORDER2's two-digit value comes back unchanged.
        PrivacyCenterUtils.markDesensitizeField(EntityMetadataCache.getDataEntityType("t_order").getProperty("phone"));
        // Hiding billname on t_secret lets tests check a reference whose display field the caller
        // may not view.
        NoCodePermHelper.setNoViewFields("t_secret", Collections.singleton("billname"));

        // This one user is used as the creator and modifier of the orders and as the attachment's
        // creator.
        DynamicObject user = save("t_user", "name", new LocaleString("Alice"));
        CUSTOMER1 = save("t_customer", "number", "C1", "name", new LocaleString("Acme"));
        CUSTOMER2 = save("t_customer", "number", "C2", "name", new LocaleString("Bolt"));
        DynamicObject master = save("t_material", "number", "M0", "name", new LocaleString("Steel master"));
        DynamicObject material = save("t_material", "number", "M1", "name", new LocaleString("Steel"), "masterid", master);
        DynamicObject color = save("bos_assistantdata_detail", "number", "RED", "name", new LocaleString("Red"));
        // The properties are registered under id 7, the id given to the flex field. Of them, f1
        // and f4 name t_customer as their type, while f2, f3 and f5 have none.
        FlexEntityMetaUtils.register(7, Arrays.asList(
                new FlexProperty("f1", "1", "t_customer", "F1", new LocaleString("Customer")),
                new FlexProperty("f2", "2", null, "F2", new LocaleString("Color")),
                new FlexProperty("f3", "3", null, "F3", new LocaleString("Note")),
                new FlexProperty("f4", "1", "t_customer", "F4", new LocaleString("Removed")),
                new FlexProperty("f5", "2", null, "F5", new LocaleString("Removed color"))));
        // The JSON is built from the saved records' primary keys, so f1 and f2 hold the ids of the
        // customer and the color record, and f3 holds plain text.
        FLEX = save("t_flexdata", "value", "{\"f1\":" + CUSTOMER1.getPkValue() + ",\"f2\":" + color.getPkValue()
                + ",\"f3\":\"free\",\"f4\":999,\"f5\":998}");
        // The name has only an en_US entry, so other locales have no text for it.
        LocaleString fileName = new LocaleString();
        fileName.put("en_US", "report.pdf");
        DynamicObject attachment = save("bd_attachment", "name", fileName, "url", "https://files/x?path=a%2Fb%26c.txt&k=1",
                "tempfile", 1L, "status", "B", "creator", user, "description", new LocaleString("desc"),
                "createtime", ORDER_DATE, "type", "pdf", "size", 10L, "uid", "u-1");
        CONTRACT1 = save("t_contract", "billname", "Frame");
        // This contract has an empty billname, to cover a referenced bill whose display field is
        // empty.
        CONTRACT_BLANK = save("t_contract", "billname", "");
        DynamicObject secret = save("t_secret", "billname", "Hidden");

        // The tags "B,A" list the options in reverse order. NoCodeComboProp keeps the property's
        // option order, which is why the DataSet test expects "Low,High". contracts joins two
        // contract ids with a comma.
        ORDER1 = order("SO1", "pw", "1234.5", "12.5", "b", "B,A", "Order one", CUSTOMER1, material, user,
                CONTRACT1, CONTRACT1.getPkValue() + "," + CONTRACT_BLANK.getPkValue(), secret, "13812345678");
        // Both customers go into both multi-basedata fields, each row referencing its customer
        // through fbasedataid.
        for (DynamicObject customer : new DynamicObject[]{CUSTOMER1, CUSTOMER2}) {
            ORDER1.getDynamicObjectCollection("mb").addNew().set("fbasedataid", customer);
            ORDER1.getDynamicObjectCollection("mbnum").addNew().set("fbasedataid", customer);
        }
        ORDER1.getDynamicObjectCollection("att").addNew().set("fbasedataid", attachment);
        // get(0) is the row added just above, since addNew appends; the first row gets the
        // contract and kind, and the second row gets only qty 4.
        ORDER1.getDynamicObjectCollection("entry").addNew().set("qty", new BigDecimal("3"));
        ORDER1.getDynamicObjectCollection("entry").get(0).set("entrycontract", CONTRACT1);
        ORDER1.getDynamicObjectCollection("entry").get(0).set("kind", "B");
        ORDER1.getDynamicObjectCollection("entry").addNew().set("qty", new BigDecimal("4"));
        // gone holds a raw long even though its referenced type is not registered; the DataSet
        // test expects null for it.
        ORDER1.set("gone", 5L);
        ORDER1.set("flex", FLEX);
        // itemtype names t_customer as the type that item's value belongs to, and item holds
        // CUSTOMER2.
        ORDER1.set("itemtype", "t_customer");
        ORDER1.set("item", CUSTOMER2);
        // ORDER2 leaves password, level, tags and every reference null. Its contracts text "abc"
        // is not a number, which NoCodeMulRefBillProp documents as loading nothing.
        ORDER2 = order("SO2", null, "98765.4", "0", null, null, "Order two", null, null, null, null, "abc", null, "12");
        // Both orders are saved in one call, after all their rows and fields are set.
        BusinessDataServiceHelper.save(new DynamicObject[]{ORDER1, ORDER2});
    }

    private Host() {
    }

    /**
     * The selected fields as a mutable set, as the library's callers hand it.
     */
    public static Set<String> select(String... fields) {
        // Duplicate names collapse in the set.
        return new HashSet<>(Arrays.asList(fields));
    }

    public static DynamicProperty orderProperty(String name) {
        return EntityMetadataCache.getDataEntityType("t_order").getProperty(name);
    }

    /**
     * Loads only the given order, by its primary key, with an empty field list.
     */
    public static DynamicObject[] load(DynamicObject order) {
        return BusinessDataServiceHelper.load("t_order", "", byId(order));
    }

    public static QFilter[] byId(DynamicObject record) {
        return new QFilter("id", "=", record.getPkValue()).toArray();
    }

    /**
     * ParseException is wrapped in an unchecked exception because a static field initializer such
     * as ORDER_DATE cannot throw a checked one.
     */
    public static Date date(String format, String text) {
        try {
            return new SimpleDateFormat(format).parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Properties are added in argument order, and the type is registered afterwards.
     */
    private static void register(MainEntityType type, DynamicProperty... properties) {
        for (DynamicProperty property : properties) {
            type.addProperty(property);
        }
        EntityMetadataCache.register(type);
    }

    /**
     * The arguments alternate between name and value; for example ("t_customer", "number", "C1")
     * sets number to "C1". An odd count throws ArrayIndexOutOfBoundsException, and a name that is
     * not a String throws ClassCastException.
     */
    private static DynamicObject save(String entityName, Object... namesAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        BusinessDataServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Builds an unsaved order. amount and rate must be numeric text, since new BigDecimal throws
     * on null or bad text, while every other argument may be null.
     */
    private static DynamicObject order(String billNo, String password, String amount, String rate, String level, String tags,
                                       String title, DynamicObject customer, DynamicObject material, DynamicObject user,
                                       DynamicObject contract, String contracts, DynamicObject secret, String phone) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("t_order");
        // values and names are parallel arrays of 16 entries; values[i] is set on names[i], and
        // user fills both creator and modifier.
        Object[] values = {billNo, password, new BigDecimal(amount), new BigDecimal(rate), ORDER_DATE, level, tags,
                new LocaleString(title), customer, material, user, user, contract, contracts, secret, phone};
        String[] names = {"billno", "password", "amount", "rate", "orderdate", "level", "tags", "title", "customer",
                "material", "creator", "modifier", "contract", "contracts", "secretref", "phone"};
        for (int i = 0; i < names.length; i++) {
            order.set(names[i], values[i]);
        }
        return order;
    }
}
