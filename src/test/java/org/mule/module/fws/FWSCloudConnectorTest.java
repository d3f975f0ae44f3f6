/*
 * Exercises each connector operation end to end against an FwsServer that is started fresh for
 * every test, checking the payload each named processor leaves. start creates the server and
 * publishes its port as the fws.port system property, and only after that starts a context from
 * both configuration files, so this order must be kept. run builds a message from name-value pairs
 * and invokes a processor found by name. failure runs the same path but returns the joined
 * messages of the thrown exception chain. putShipment, registerItem and createOrder set up
 * fixtures, and quantities, ids and supply reshape records for comparison.
 */
package org.mule.module.fws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.mule.transport.NullPayload;

import standin.FwsServer;

/**
 * Each job of the connector, run as the example runner runs it: example/fws-example.xml (and
 * fws-test.xml) read by the host through the namespace handler and the parsers, the named
 * processor run with a message whose properties are the arguments, the connector calling the FWS
 * stand-in, which starts empty for each test.
 */
public class FWSCloudConnectorTest {

    /**
     * Filter bounds in the instant form the date transformer reads: PAST lies before anything a
     * run creates, and FUTURE lies after it.
     */
    private static final String PAST = "2011-06-01T00:00:00Z";
    private static final String FUTURE = "2099-01-01T00:00:00Z";

    private FwsServer fws;
    private MuleContext context;

    @Before
    public void start() throws Exception {
        // The server is built with port 0 and with the default key pair, and the port it actually
        // uses is read back after start.
        fws = new FwsServer(0, FwsServer.DEFAULT_ACCESS_KEY, FwsServer.DEFAULT_SECRET_KEY);
        fws.start();
        // Set before the context starts, because the configuration files are read while the
        // context starts.
        System.setProperty("fws.port", String.valueOf(fws.getPort()));
        // Both files go into one context, so run finds processors from either file in the same
        // registry.
        context = MuleContext.start("file:example/fws-example.xml", "classpath:fws-test.xml");
    }

    @After
    public void stop() {
        // The server is stopped here and a new one is made in start, which is why no data carries
        // over between tests.
        fws.stop();
    }

    // ---- one test a job

    @Test
    public void configRefPicksTheConfigToUse() throws Exception {
        assertEquals("GREEN", run("get-inbound-service-status"));
        // The second processor points at a configuration with a different secret, and the server's
        // signature check rejects it, which shows that each processor uses its own configuration's
        // credentials.
        assertTrue(failure("status-with-wrong-secret").contains("SignatureDoesNotMatch"));
    }

    @Test
    public void serviceStatusOfEachService() throws Exception {
        // Each of the three status operations is expected to return the text GREEN as its payload.
        assertEquals("GREEN", run("get-inbound-service-status"));
        assertEquals("GREEN", run("get-outbound-service-status"));
        assertEquals("GREEN", run("get-inventory-service-status"));
    }

    @Test
    public void putInboundShipmentCreatesItWithItsItems() throws Exception {
        putShipment("S1");
        // putShipment sends no items in the message, yet two come back; quantities flattens them
        // to SKU to quantity for comparison.
        assertEquals(Map.of("SKU-1", "10", "SKU-2", "5"), quantities(run("list-inbound-shipment-items", "shipmentId", "S1")));
    }

    @Test
    public void getInboundShipmentGivesTheHeader() throws Exception {
        putShipment("S1");
        // The shipment comes back as a Map with nested maps, and its enum fields come back as
        // their constant names in text.
        Map<?, ?> shipment = (Map<?, ?>) run("get-inbound-shipment", "shipmentId", "S1");
        assertEquals("First", shipment.get("ShipmentName"));
        assertEquals("FC-WEST", shipment.get("DestinationFulfillmentCenter"));
        assertEquals("SELLER_LABEL", shipment.get("LabelPreference"));
        assertEquals("WORKING", shipment.get("ShipmentStatus"));
        assertEquals("Seattle", ((Map<?, ?>) shipment.get("ShipFromAddress")).get("City"));
    }

    @Test
    public void putInboundShipmentDataChangesTheHeaderAndKeepsTheItems() throws Exception {
        putShipment("S1");
        // Only header fields are sent, so the later item check proves the items survive the header
        // update.
        run("put-inbound-shipment-data", "shipmentId", "S1", "shipmentName", "Renamed", "centre", "FC-EAST", "labelPreference", "AMAZON_LABEL_ONLY");
        Map<?, ?> shipment = (Map<?, ?>) run("get-inbound-shipment", "shipmentId", "S1");
        assertEquals("Renamed", shipment.get("ShipmentName"));
        assertEquals("AMAZON_LABEL_ONLY", shipment.get("LabelPreference"));
        assertEquals(Map.of("SKU-1", "10", "SKU-2", "5"), quantities(run("list-inbound-shipment-items", "shipmentId", "S1")));
    }

    @Test
    public void putInboundShipmentItemsSetsQuantities() throws Exception {
        putShipment("S1");
        // No items are in the message, so the call relies on items from the processor's
        // configuration: SKU-2 changes from 5 to 8, SKU-3 is added with 4, and SKU-1 keeps 10.
        run("put-inbound-shipment-items", "shipmentId", "S1");
        assertEquals(Map.of("SKU-1", "10", "SKU-2", "8", "SKU-3", "4"), quantities(run("list-inbound-shipment-items", "shipmentId", "S1")));
    }

    @Test
    public void deleteInboundShipmentItemsRemovesTheSku() throws Exception {
        putShipment("S1");
        // Removing SKU-1 leaves SKU-2 as the only item, still at 5.
        run("delete-inbound-shipment-items", "merchantSku", "SKU-1", "shipmentId", "S1");
        assertEquals(Map.of("SKU-2", "5"), quantities(run("list-inbound-shipment-items", "shipmentId", "S1")));
    }

    @Test
    public void setInboundShipmentStatusChangesIt() throws Exception {
        putShipment("S1");
        // The text SHIPPED is turned into the ShipmentStatus enum before the connector is called.
        run("set-inbound-shipment-status", "shipmentId", "S1", "shipmentStatus", "SHIPPED");
        assertEquals("SHIPPED", ((Map<?, ?>) run("get-inbound-shipment", "shipmentId", "S1")).get("ShipmentStatus"));
    }

    @Test
    public void listInboundShipmentsFiltersByStatusAndCreation() throws Exception {
        putShipment("S1");
        putShipment("S2");
        run("set-inbound-shipment-status", "shipmentId", "S2", "shipmentStatus", "CLOSED");
        // S2 is the only CLOSED shipment and it falls inside the window, so it alone is listed.
        assertEquals(List.of("S2"), ids(run("list-inbound-shipments", "shipmentStatus", "CLOSED", "createdAfter", PAST, "createdBefore", FUTURE), "ShipmentId"));
        // An after-bound in the future excludes everything; the next line does the same with a
        // before-bound in the past.
        assertEquals(List.of(), ids(run("list-inbound-shipments", "shipmentStatus", "CLOSED", "createdAfter", FUTURE, "createdBefore", FUTURE), "ShipmentId"));
        assertEquals(List.of(), ids(run("list-inbound-shipments", "shipmentStatus", "CLOSED", "createdAfter", PAST, "createdBefore", PAST), "ShipmentId"));
    }

    @Test
    public void getInboundShipmentPreviewChoosesACentreForTheItems() throws Exception {
        // No shipment exists yet, and only the label preference comes from the message, but the
        // preview still names a centre and two items.
        Map<?, ?> preview = (Map<?, ?>) run("get-inbound-shipment-preview", "labelPreference", "SELLER_LABEL");
        assertEquals("FC-WEST", preview.get("DestinationFulfillmentCenter"));
        assertEquals(Map.of("SKU-1", "10", "SKU-2", "5"), quantities(preview.get("Item")));
    }

    @Test
    public void getFulfillmentIdentifierRegistersTheSkuOnce() throws Exception {
        Object fnsku = registerItem("SKU-1");
        // The server's fulfillment identifier for a SKU is expected to start with X.
        assertTrue(fnsku.toString().startsWith("X"));
        // Registering the same SKU again returns the same identifier, and a different SKU returns
        // a different one.
        assertEquals(fnsku, registerItem("SKU-1"));
        assertNotEquals(fnsku, registerItem("SKU-2"));
    }

    @Test
    public void fulfillmentItemsAreFoundByMskuAndFnskuAndListed() throws Exception {
        Object fnsku = registerItem("SKU-1");
        assertEquals(fnsku, run("get-fulfillment-identifier-for-msku", "merchantSku", "SKU-1"));
        // The ASIN is B000 plus the SKU and the condition is NewItem, matching what registerItem
        // sent.
        Map<?, ?> item = Map.of("MerchantSKU", "SKU-1", "FulfillmentNetworkSKU", fnsku, "ASIN", "B000SKU-1", "Condition", "NewItem");
        assertEquals(item, run("get-fulfillment-item-by-msku", "merchantSku", "SKU-1"));
        assertEquals(item, run("get-fulfillment-item-by-fnsku", "fnsku", fnsku));
        // list-fulfillment-items takes no properties and returns every registered item, which here
        // is just the one.
        assertEquals(List.of(item), run("list-fulfillment-items"));
    }

    @Test
    public void createFulfillmentOrderStoresItAndGetFulfillmentOrderGivesIt() throws Exception {
        createOrder("O1", "Consumer");
        Map<?, ?> order = (Map<?, ?>) run("get-fulfillment-order", "orderId", "O1");
        // A new order starts as RECEIVED.
        assertEquals("RECEIVED", order.get("FulfillmentOrderStatus"));
        // The displayable id and comment are built from the order id, and the displayable date is
        // the orderDate that createOrder sent.
        assertEquals("WEB-O1", order.get("DisplayableOrderId"));
        assertEquals("Thank you for order O1", order.get("DisplayableOrderComment"));
        assertEquals("2026-12-01T10:00:00Z", order.get("DisplayableOrderDateTime"));
        assertEquals("Boston", ((Map<?, ?>) order.get("DestinationAddress")).get("City"));
        // The item and the two notification addresses are not in the message, yet they come back
        // on the order.
        assertEquals(Map.of("SKU-1", "2"), quantities(order.get("Item")));
        assertEquals(List.of("jane@example.com", "orders@example.com"), order.get("NotificationEmail"));
    }

    @Test
    public void cancelFulfillmentOrderCancelsIt() throws Exception {
        createOrder("O1", "Consumer");
        run("cancel-fulfillment-order", "orderId", "O1");
        // After cancellation the stored status reads CANCELLED.
        assertEquals("CANCELLED", ((Map<?, ?>) run("get-fulfillment-order", "orderId", "O1")).get("FulfillmentOrderStatus"));
    }

    @Test
    public void listFulfillmentOrdersFiltersByStartAndMethod() throws Exception {
        // The start is taken one second before the orders are created, so all three fall after it
        // even with coarse clock readings.
        String start = Instant.now().minusSeconds(1).toString();
        createOrder("O1", "Consumer");
        createOrder("O2", "Removal");
        createOrder("O3", "Elsewhere");
        // The order with method Elsewhere is left out, while the Consumer and Removal orders are
        // listed in the order they were created.
        assertEquals(List.of("O1", "O2"), ids(run("list-fulfillment-orders", "startDate", start), "MerchantFulfillmentOrderId"));
        assertEquals(List.of(), ids(run("list-fulfillment-orders", "startDate", FUTURE), "MerchantFulfillmentOrderId"));
    }

    @Test
    public void getFulfillmentPreviewTellsWhetherStockCoversTheItems() throws Exception {
        // speeds is one comma-separated string, and one preview comes back per speed in the given
        // order.
        List<?> previews = (List<?>) run("get-fulfillment-preview", "speeds", "Standard, Priority", "orderItemId", "ITEM-1");
        assertEquals(List.of("Standard", "Priority"), ids(previews, "ShippingSpeedCategory"));
        Map<?, ?> standard = (Map<?, ?>) previews.get(0);
        // With no shipment received, SKU-1 has no stock, so Standard is not fulfillable and the
        // requested 2 units come back as the unfulfillable item.
        assertEquals("false", standard.get("IsFulfillable"));
        assertEquals(Map.of("MerchantSKU", "SKU-1", "Quantity", "2", "MerchantFulfillmentOrderItemId", "ITEM-1"), standard.get("UnfulfillablePreviewItem"));
        // arrival truncates to whole days, so Priority must arrive on an earlier day, not merely
        // at an earlier moment.
        assertTrue(arrival(previews.get(1)).isBefore(arrival(standard)));

        putShipment("S1");
        // Moving the shipment to RECEIVING puts its units in stock, which makes the same item
        // fulfillable.
        run("set-inbound-shipment-status", "shipmentId", "S1", "shipmentStatus", "RECEIVING");
        previews = (List<?>) run("get-fulfillment-preview", "speeds", "Expedited", "orderItemId", "ITEM-1");
        assertEquals("true", ((Map<?, ?>) previews.get(0)).get("IsFulfillable"));
    }

    @Test
    public void getInventorySupplyCountsShipmentsLessOrders() throws Exception {
        registerItem("SKU-1");
        putShipment("S1");
        // While the shipment is WORKING, its 10 units count toward total supply but none are in
        // stock.
        assertEquals(supply("SKU-1", "10", "0"), run("get-inventory-supply", "merchantSku", "SKU-1", "responseGroup", "Basic"));
        run("set-inbound-shipment-status", "shipmentId", "S1", "shipmentStatus", "RECEIVING");
        createOrder("O1", "Consumer");
        // Once the shipment is RECEIVING, the 10 units are in stock and order O1 takes 2, leaving
        // 8 for both totals; the Detailed group also adds the ASIN.
        Map<?, ?> detailed = (Map<?, ?>) run("get-inventory-supply", "merchantSku", "SKU-1", "responseGroup", "Detailed");
        assertEquals("8", detailed.get("TotalSupplyQuantity"));
        assertEquals("8", detailed.get("InStockSupplyQuantity"));
        assertEquals("B000SKU-1", detailed.get("ASIN"));
        run("cancel-fulfillment-order", "orderId", "O1");
        run("set-inbound-shipment-status", "shipmentId", "S1", "shipmentStatus", "CANCELLED");
        // Cancelling both the order and the shipment brings SKU-1 back to zero total and zero in
        // stock.
        assertEquals(supply("SKU-1", "0", "0"), run("get-inventory-supply", "merchantSku", "SKU-1", "responseGroup", "Basic"));
    }

    @Test
    public void listUpdatedInventorySupplyGivesTheSkusChangedSinceTheStart() throws Exception {
        putShipment("S1");
        // The sleep puts the start strictly after putShipment's changes, so SKU-1, which only that
        // call touched, is not reported.
        Thread.sleep(5);
        String start = Instant.now().toString();
        run("put-inbound-shipment-items", "shipmentId", "S1");
        // Only the SKUs changed by the item update are listed, with totals of 8 and 4 and none in
        // stock because the shipment is still WORKING.
        assertEquals(List.of(supply("SKU-2", "8", "0"), supply("SKU-3", "4", "0")), run("list-updated-inventory-supply", "startDateTime", start, "responseGroup", "Basic"));
        assertEquals(List.of(), run("list-updated-inventory-supply", "startDateTime", FUTURE, "responseGroup", "Basic"));
    }

    // ---- the rules and error paths the jobs rest on

    @Test
    public void fwsErrorsReachTheCallerWithTheirCode() throws Exception {
        // The server's error code and text reach the caller inside the MessagingException cause
        // chain.
        assertTrue(failure("get-inbound-shipment", "shipmentId", "NO-SUCH").contains("InvalidParameterValue: Unknown shipment id NO-SUCH"));
        createOrder("O1", "Consumer");
        // Reusing order id O1 is rejected by the server as a taken id.
        assertTrue(failure("create-fulfillment-order", "orderId", "O1", "policy", "FillOrKill", "fulfillmentMethod", "Consumer", "speed", "Standard", "orderDate", PAST).contains("InvalidParameterValue: Order id O1 is already taken"));
        // These two processors are set up in the configuration to trigger an unknown key and a
        // missing shipment id.
        assertTrue(failure("status-with-unknown-key").contains("InvalidClientTokenId"));
        assertTrue(failure("shipment-without-id").contains("MissingParameter"));
    }

    @Test
    public void unreadableEnumNamesAndDatesFailBeforeTheCall() throws Exception {
        putShipment("S1");
        // Shipped is not an exact constant name, so conversion fails; the status stays WORKING,
        // which proves the connector was never called.
        assertTrue(failure("set-inbound-shipment-status", "shipmentId", "S1", "shipmentStatus", "Shipped").contains("\"Shipped\""));
        assertEquals("WORKING", ((Map<?, ?>) run("get-inbound-shipment", "shipmentId", "S1")).get("ShipmentStatus"));
        // The text yesterday is not an instant, so the date conversion fails before the call.
        assertTrue(failure("list-inbound-shipments", "shipmentStatus", "WORKING", "createdAfter", "yesterday", "createdBefore", FUTURE).contains("\"yesterday\""));
    }

    @Test
    public void wholeExpressionsKeepTheirTypeAndTemplatesBecomeText() throws Exception {
        Map<String, Object> items = new HashMap<String, Object>(Map.of("SKU-9", 3));
        // batch is an Integer and items holds an Integer quantity, and neither is text when it
        // enters the message.
        run("put-from-expressions", "shipmentId", "S9", "batch", 7, "items", items);
        // A template that embeds expressions in text produces a String, here the shipment name.
        assertEquals("Batch 7 of S9", ((Map<?, ?>) run("get-inbound-shipment", "shipmentId", "S9")).get("ShipmentName"));
        // A whole-expression argument keeps its own type, so the map arrives as a map and its
        // quantity comes back as the text 3.
        assertEquals(Map.of("SKU-9", "3"), quantities(run("list-inbound-shipment-items", "shipmentId", "S9")));
    }

    @Test
    public void anArgumentThatEvaluatesToNullReachesTheServiceLeftOut() throws Exception {
        putShipment("S1");
        createOrder("O1", "Consumer");
        // These four operations still succeed when the configuration's optional arguments evaluate
        // to null.
        assertEquals(List.of("S1"), ids(run("optional-list-inbound-shipments"), "ShipmentId"));
        assertEquals("FC-WEST", ((Map<?, ?>) run("optional-get-inbound-shipment-preview")).get("DestinationFulfillmentCenter"));
        assertEquals(List.of("O1"), ids(run("optional-list-fulfillment-orders"), "MerchantFulfillmentOrderId"));
        // With the speeds left out, the service returns three previews.
        assertEquals(3, ((List<?>) run("optional-get-fulfillment-preview")).size());
        for (String operation : List.of("put-inbound-shipment", "put-inbound-shipment-data", "delete-inbound-shipment-items",
                "set-inbound-shipment-status", "get-inbound-shipment", "list-inbound-shipment-items", "get-fulfillment-identifier",
                "get-fulfillment-identifier-for-msku", "get-fulfillment-item-by-fnsku", "get-fulfillment-item-by-msku", "create-fulfillment-order",
                "cancel-fulfillment-order", "get-inventory-supply", "list-updated-inventory-supply")) {
            // For these operations the left-out argument is required, so the server answers
            // MissingParameter; the operation name is used as the assertion message.
            assertTrue(operation, failure("optional-" + operation).contains("MissingParameter"));
        }
    }

    @Test
    public void anArrayArgumentReachesTheConnectorAsItIs() throws Exception {
        // A String array is passed as the emails property and ends up as the order's notification
        // list.
        run("emails-from-array", "orderId", "O1", "emails", new String[] {"jane@example.com", "orders@example.com"});
        assertEquals(List.of("jane@example.com", "orders@example.com"), ((Map<?, ?>) run("get-fulfillment-order", "orderId", "O1")).get("NotificationEmail"));
        putShipment("S1");
        for (String operation : List.of("array-get-fulfillment-preview", "array-get-inbound-shipment-preview", "array-put-inbound-shipment-items")) {
            // Where a map of items is expected, an Object array is not converted, and the call
            // fails with a ClassCastException message.
            assertTrue(operation, failure(operation, "items", new Object[] {"SKU-1"}).contains("cannot be cast to class java.util.Map"));
        }
    }

    // ---- helpers

    /** Runs the named processor with a message whose properties are the names and values given; gives the payload it leaves. */
    private Object run(String operation, Object... namesAndValues) throws MuleException {
        Map<String, Object> properties = new HashMap<String, Object>();
        // Arguments alternate name and value, and each name must be a String; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        // The operation name is the registry key of a processor defined in one of the two
        // configuration files.
        MessageProcessor processor = (MessageProcessor) context.getRegistry().lookupObject(operation);
        // The message starts with NullPayload, and the returned value is the payload of the event
        // that process gives back.
        return processor.process(new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), properties, context), context)).getMessage().getPayload();
    }

    /** The messages of the MessagingException that the operation throws and its causes. */
    private String failure(String operation, Object... namesAndValues) throws MuleException {
        try {
            run(operation, namesAndValues);
        } catch (MessagingException e) {
            StringBuilder messages = new StringBuilder();
            // The exception and each of its causes add one line, so a match can find text from any
            // level of the chain.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                messages.append(cause.getMessage()).append('\n');
            }
            return messages.toString();
        }
        // Reaching this point means nothing was thrown; a MuleException that is not a
        // MessagingException propagates from run instead.
        fail(operation + " did not fail");
        return null;
    }

    private void putShipment(String id) throws MuleException {
        // The shared shipment fixture: named First, sent to FC-WEST with SELLER_LABEL; its two
        // items do not come from the message.
        run("put-inbound-shipment", "shipmentId", id, "shipmentName", "First", "centre", "FC-WEST", "labelPreference", "SELLER_LABEL");
    }

    private Object registerItem(String sku) throws MuleException {
        // The ASIN is derived from the SKU, so SKU-1 registers with B000SKU-1.
        return run("get-fulfillment-identifier", "merchantSku", sku, "asin", "B000" + sku, "condition", "NewItem");
    }

    private void createOrder(String id, String method) throws MuleException {
        // Each order uses FillOrKill, the Standard speed and a fixed order date, and only the id
        // and the fulfillment method vary.
        run("create-fulfillment-order", "orderId", id, "policy", "FillOrKill", "fulfillmentMethod", method, "speed", "Standard", "orderDate", "2026-12-01T10:00:00Z");
    }

    private static Map<String, String> supply(String sku, String total, String inStock) {
        // Builds the Basic supply record shape, with quantities as text just as the server returns
        // them.
        return Map.of("MerchantSKU", sku, "TotalSupplyQuantity", total, "InStockSupplyQuantity", inStock);
    }

    /** One item record or a list of them, as merchant SKU to quantity. */
    private static Map<Object, Object> quantities(Object items) {
        // A TreeMap keeps the SKUs sorted; a repeated SKU keeps only its last quantity.
        Map<Object, Object> quantities = new TreeMap<Object, Object>();
        // A single item map is wrapped in a list, so one item and a list of items are read the
        // same way.
        for (Object item : items instanceof List ? (List<?>) items : List.of(items)) {
            quantities.put(((Map<?, ?>) item).get("MerchantSKU"), ((Map<?, ?>) item).get("Quantity"));
        }
        return quantities;
    }

    private static List<Object> ids(Object records, String member) {
        List<Object> ids = new ArrayList<Object>();
        // records must be a List of maps, otherwise the casts throw ClassCastException.
        for (Object record : (List<?>) records) {
            ids.add(((Map<?, ?>) record).get(member));
        }
        return ids;
    }

    private static Instant arrival(Object preview) {
        // Truncating to days compares arrivals by calendar day in UTC and ignores the time of day.
        return Instant.parse((String) ((Map<?, ?>) preview).get("EstimatedArrivalDateTime")).truncatedTo(ChronoUnit.DAYS);
    }
}
