/*
 * Registers a customer type, a contract bill and an order bill in the metadata cache, saves one
 * customer, one contract and two orders built by order(), then loads every order. The loaded
 * orders go with a set of selected field names to PropertyHandleUtil.toMapListRoot, and the
 * resulting maps are printed as indented JSON. The steps run in a fixed order: metadata is
 * registered before any record is created by entity name, and the customer and contract are saved
 * before the orders that point at them.
 */
package kd.bos.nocode.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.property.NoCodeComboProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeTextProp;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The library's start: does the host's part in the stand-in (registers the metadata, saves two
 * orders), then formats the orders with PropertyHandleUtil.toMapListRoot and prints the maps.
 */
public class RestApiExample {

    /**
     * Runs once from the command line and takes no arguments; it declares Exception because
     * order() parses date text.
     */
    public static void main(String[] args) throws Exception {
        // Host: a customer basedata, a contract bill, and the order bill that refers to both.
        EntityMetadataCache.register((MainEntityType) new MainEntityType("demo_customer")
                .addProperty(new TextProp("number")).addProperty(new MuliLangTextProp("name")));
        // The contract bill's only field is billname, which the order's contract reference names
        // later as its display field.
        EntityMetadataCache.register((MainEntityType) new NoCodeBillEntityType("demo_contract")
                .addProperty(new NoCodeTextProp("billname", null)));
        // The entry row type gets a qty decimal with scale 2, no thousands separator and digit set
        // to true, so it is a plain number.
        EntryProp entry = new EntryProp("entry");
        entry.getDynamicCollectionItemPropertyType().addProperty(new NoCodeDecimalProp("qty", 2, false, true));
        // These two options are shared by level, a ComboProp holding one value, and tags, a
        // NoCodeComboProp holding comma-separated values.
        ValueMapItem low = new ValueMapItem("A", new LocaleString("Low"));
        ValueMapItem high = new ValueMapItem("B", new LocaleString("High"));
        // The text type "pwd" marks password; amount groups thousands; customer points at
        // demo_customer; contract points at demo_contract and shows its billname.
        EntityMetadataCache.register((MainEntityType) new NoCodeBillEntityType("demo_order")
                .addProperty(new NoCodeTextProp("billno", null))
                .addProperty(new NoCodeTextProp("password", "pwd"))
                .addProperty(new NoCodeDecimalProp("amount", 2, true, true))
                .addProperty(new DateTimeProp("orderdate", "yyyy-MM-dd"))
                .addProperty(new ComboProp("level", low, high))
                .addProperty(new NoCodeComboProp("tags", low, high))
                .addProperty(new MuliLangTextProp("title"))
                .addProperty(new BasedataProp("customer", "demo_customer"))
                .addProperty(entry)
                .addProperty(new NoCodeRefBillProp("contract", "demo_contract", "billname")));

        // The customer and contract are saved in one call before the orders that reference them
        // are built.
        DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("demo_customer");
        customer.set("number", "C-001");
        customer.set("name", new LocaleString("Acme Ltd"));
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("demo_contract");
        contract.set("billname", "Frame contract 2026");
        BusinessDataServiceHelper.save(new DynamicObject[]{customer, contract});
        // The first order gets two entry rows, 3 and 4.25; the second passes no customer, no
        // contract and no quantities, so it has no entry rows.
        BusinessDataServiceHelper.save(new DynamicObject[]{
                order("SO-001", "2026-12-01", "1234.5", "A", "A,B", customer, contract, "3", "4.25"),
                order("SO-002", "2026-12-02", "98765.4", "B", "B", null, null)});

        // Library: the selected fields, nested ones by their dotted path.
        DynamicObject[] orders = BusinessDataServiceHelper.load("demo_order", "", null);
        // The selection names customer together with its dotted children customer.number and
        // customer.name, so the nested fields are selected by path under the root "$".
        List<Map<String, Object>> maps = PropertyHandleUtil.toMapListRoot("demo_order", "$", orders, new HashSet<>(Arrays.asList(
                "billno", "password", "amount", "orderdate", "level", "tags", "title",
                "customer", "customer.number", "customer.name", "entry", "contract")));
        // WriteMapNullValue keeps keys whose value is null, such as the second order's customer,
        // and DisableCircularReferenceDetect writes repeated objects in full instead of as "$ref"
        // references.
        System.out.println(JSON.toJSONString(maps, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    /**
     * Builds an order without saving it; the caller saves it later. Each extra quantity argument
     * adds one entry row, so passing none leaves the entry empty.
     */
    private static DynamicObject order(String billNo, String date, String amount, String level, String tags,
                                       DynamicObject customer, DynamicObject contract, String... quantities) throws Exception {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("demo_order");
        order.set("billno", billNo);
        // The password text is the bill number with a fixed prefix, so each order gets a different
        // value.
        order.set("password", "secret-" + billNo);
        order.set("amount", new BigDecimal(amount));
        // A malformed date makes parse throw ParseException, and that exception passes up through
        // main.
        order.set("orderdate", new SimpleDateFormat("yyyy-MM-dd").parse(date));
        order.set("level", level);
        // The tags value is a comma-separated list of option values, for example "A,B" for both
        // options.
        order.set("tags", tags);
        order.set("title", new LocaleString("Order " + billNo));
        order.set("customer", customer);
        order.set("contract", contract);
        for (String quantity : quantities) {
            // addNew appends a row to the entry collection; parsing with BigDecimal keeps the
            // scale of the text, so "4.25" stays 4.25.
            order.getDynamicObjectCollection("entry").addNew().set("qty", new BigDecimal(quantity));
        }
        return order;
    }
}
