/*
 * Stand-in for the Fulfillment Web Service (FWS), which cannot be reached from here (stubs/, see
 * README): the inbound, outbound and inventory services on localhost, at /inbound, /outbound and
 * /inventory, one handler per action, the state in memory and every answer computed from what was
 * sent. Start: FwsServer [port] [accessKey] [secretKey].
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FwsServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_ACCESS_KEY = "example-access-key";
    public static final String DEFAULT_SECRET_KEY = "example-secret-key";

    /** Shipments in these states count for no supply; those in IN_STOCK count as in stock too. */
    private static final Set<String> NOT_COUNTED = Set.of("CANCELLED", "DELETED", "ERROR");
    private static final Set<String> IN_STOCK = Set.of("RECEIVING", "CLOSED");
    /** Days to arrival of each shipping speed category. */
    private static final Map<String, Integer> SPEEDS = new LinkedHashMap<String, Integer>();

    static {
        // Arrival here is now plus a fixed day count per category, so a Priority preview always
        // says one day on and Standard five; the real service gives its own estimates rather than
        // this table.
        SPEEDS.put("Standard", 5);
        SPEEDS.put("Expedited", 3);
        SPEEDS.put("Priority", 1);
    }

    private interface Action {
        String run(Map<String, String> params) throws Fault;
    }

    private static class Fault extends Exception {
        final int status;
        final String code;

        Fault(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static class Shipment {
        String id, name, centre, labelPreference, status = "WORKING";
        Map<String, String> address = new LinkedHashMap<String, String>();
        Map<String, Integer> items = new LinkedHashMap<String, Integer>();
        Instant created = Instant.now();
    }

    private static class Item {
        String merchantSku, fnsku, asin, condition;
    }

    private static class Order {
        String id, status = "RECEIVED";
        Map<String, String> header = new LinkedHashMap<String, String>();
        Map<String, String> address;
        List<String> emails;
        Map<String, Integer> items;
        Instant received = Instant.now();
    }

    private final HttpServer server;
    private final String accessKey;
    private final String secretKey;
    private final Map<String, Shipment> shipments = new LinkedHashMap<String, Shipment>();
    private final Map<String, Item> items = new LinkedHashMap<String, Item>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<String, Instant> supplyChanged = new TreeMap<String, Instant>();
    private int previews;

    public FwsServer(int port, String accessKey, String secretKey) throws IOException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Map<String, Action> inbound = new HashMap<String, Action>();
        inbound.put("GetServiceStatus", this::getServiceStatus);
        inbound.put("PutInboundShipment", this::putInboundShipment);
        inbound.put("PutInboundShipmentData", this::putInboundShipmentData);
        inbound.put("PutInboundShipmentItems", this::putInboundShipmentItems);
        inbound.put("DeleteInboundShipmentItems", this::deleteInboundShipmentItems);
        inbound.put("SetInboundShipmentStatus", this::setInboundShipmentStatus);
        inbound.put("GetInboundShipmentData", this::getInboundShipmentData);
        inbound.put("ListInboundShipments", this::listInboundShipments);
        inbound.put("ListInboundShipmentItems", this::listInboundShipmentItems);
        inbound.put("GetInboundShipmentPreview", this::getInboundShipmentPreview);
        inbound.put("GetFulfillmentIdentifier", this::getFulfillmentIdentifier);
        inbound.put("GetFulfillmentIdentifierForMSKU", this::getFulfillmentIdentifierForMsku);
        inbound.put("GetFulfillmentItemByFNSKU", this::getFulfillmentItemByFnsku);
        inbound.put("GetFulfillmentItemByMSKU", this::getFulfillmentItemByMsku);
        inbound.put("ListAllFulfillmentItems", this::listAllFulfillmentItems);
        Map<String, Action> outbound = new HashMap<String, Action>();
        outbound.put("GetServiceStatus", this::getServiceStatus);
        outbound.put("CreateFulfillmentOrder", this::createFulfillmentOrder);
        outbound.put("GetFulfillmentOrder", this::getFulfillmentOrder);
        outbound.put("CancelFulfillmentOrder", this::cancelFulfillmentOrder);
        outbound.put("ListAllFulfillmentOrders", this::listAllFulfillmentOrders);
        outbound.put("GetFulfillmentPreview", this::getFulfillmentPreview);
        Map<String, Action> inventory = new HashMap<String, Action>();
        inventory.put("GetServiceStatus", this::getServiceStatus);
        inventory.put("GetInventorySupply", this::getInventorySupply);
        inventory.put("ListUpdatedInventorySupply", this::listUpdatedInventorySupply);
        server.createContext("/inbound", exchange -> answer(exchange, inbound));
        server.createContext("/outbound", exchange -> answer(exchange, outbound));
        server.createContext("/inventory", exchange -> answer(exchange, inventory));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        FwsServer server = new FwsServer(port, args.length > 1 ? args[1] : DEFAULT_ACCESS_KEY, args.length > 2 ? args[2] : DEFAULT_SECRET_KEY);
        server.start();
        System.out.println("FWS stand-in on http://localhost:" + server.getPort() + "/inbound, /outbound and /inventory");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, Map<String, Action> actions) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String action = params.getOrDefault("Action", "");
        String requestId = UUID.randomUUID().toString();
        int status = 200;
        String body;
        try {
            if (!accessKey.equals(params.get("AWSAccessKeyId"))) {
                throw new Fault(403, "InvalidClientTokenId", "The access key id is not known");
            }
            if (!sign(action + params.get("Timestamp")).equals(params.get("Signature"))) {
                throw new Fault(403, "SignatureDoesNotMatch", "The request signature does not match");
            }
            Action handler = actions.get(action);
            if (handler == null) {
                throw new Fault(400, "InvalidAction", "This service has no action '" + action + "'");
            }
            String result;
            synchronized (this) {
                Map<String, int[]> before = supply();
                result = handler.run(params);
                Map<String, int[]> after = supply();
                Set<String> skus = new HashSet<String>(before.keySet());
                skus.addAll(after.keySet());
                for (String sku : skus) {
                    if (!Arrays.equals(before.getOrDefault(sku, new int[2]), after.getOrDefault(sku, new int[2]))) {
                        supplyChanged.put(sku, Instant.now());
                    }
                }
            }
            body = "<" + action + "Response><" + action + "Result>" + result + "</" + action + "Result><ResponseMetadata>"
                + el("RequestId", requestId) + "</ResponseMetadata></" + action + "Response>";
        } catch (Fault fault) {
            status = fault.status;
            body = "<ErrorResponse><Error>" + el("Type", "Sender") + el("Code", fault.code) + el("Message", fault.getMessage())
                + "</Error>" + el("RequestId", requestId) + "</ErrorResponse>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- inbound: shipments

    private String getServiceStatus(Map<String, String> params) {
        // The status is fixed at GREEN with the current time to the second, whatever the state of
        // this process; the real service reports its actual condition.
        return el("Status", "GREEN") + el("Timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
    }

    private String putInboundShipment(Map<String, String> params) throws Fault {
        Shipment shipment = new Shipment();
        shipment.id = required(params, "ShipmentId");
        required(params, "ShipmentName");
        required(params, "DestinationFulfillmentCenter");
        header(shipment, params);
        shipment.items = items(params);
        shipments.put(shipment.id, shipment);
        return "";
    }

    private String putInboundShipmentData(Map<String, String> params) throws Fault {
        String id = required(params, "ShipmentId");
        Shipment shipment = shipments.get(id);
        if (shipment == null) {
            shipment = new Shipment();
            shipment.id = id;
            shipments.put(id, shipment);
        }
        header(shipment, params);
        return "";
    }

    private String putInboundShipmentItems(Map<String, String> params) throws Fault {
        Shipment shipment = shipment(params);
        required(params, "Item.1.MerchantSKU");
        shipment.items.putAll(items(params));
        return "";
    }

    private String deleteInboundShipmentItems(Map<String, String> params) throws Fault {
        Shipment shipment = shipment(params);
        required(params, "MerchantSKU.1");
        shipment.items.keySet().removeAll(numbered(params, "MerchantSKU"));
        return "";
    }

    private String setInboundShipmentStatus(Map<String, String> params) throws Fault {
        Shipment shipment = shipment(params);
        shipment.status = required(params, "ShipmentStatus");
        return "";
    }

    private String getInboundShipmentData(Map<String, String> params) throws Fault {
        return shipmentXml("InboundShipmentData", shipment(params));
    }

    private String listInboundShipments(Map<String, String> params) throws Fault {
        String status = params.get("ShipmentStatus");
        Instant after = instant(params, "CreatedAfter");
        Instant before = instant(params, "CreatedBefore");
        StringBuilder result = new StringBuilder();
        for (Shipment shipment : shipments.values()) {
            if ((status == null || status.equals(shipment.status)) && (after == null || shipment.created.isAfter(after))
                && (before == null || shipment.created.isBefore(before))) {
                result.append(shipmentXml("ShipmentData", shipment));
            }
        }
        return result.toString();
    }

    private String listInboundShipmentItems(Map<String, String> params) throws Fault {
        return itemsXml("ItemData", shipment(params).items);
    }

    /** The items go into a preview shipment to a centre chosen by the first digit of the ship-from postal code. */
    private String getInboundShipmentPreview(Map<String, String> params) throws Fault {
        required(params, "Item.1.MerchantSKU");
        char region = required(params, "ShipFromAddress.PostalCode").charAt(0);
        // Postal code 98101 starts with 9 and goes to FC-WEST, 60601 to FC-CENTRAL, and 10001 or a
        // code starting with a letter to FC-EAST; required rejects an empty code, so there is
        // always a first character. The real service picks centres by its own rules, not from one
        // digit.
        String centre = region >= '7' && region <= '9' ? "FC-WEST" : region >= '4' && region <= '6' ? "FC-CENTRAL" : "FC-EAST";
        // Preview ids come from a counter, PREVIEW-1 then PREVIEW-2, and the preview is never
        // stored as a shipment, where the real service issues its own shipment ids.
        return "<InboundShipmentPreview>" + el("ShipmentId", "PREVIEW-" + ++previews) + el("DestinationFulfillmentCenter", centre)
            + addressXml("ShipFromAddress", prefixed(params, "ShipFromAddress.")) + el("LabelPreference", params.get("LabelPreference"))
            + itemsXml("Item", items(params)) + "</InboundShipmentPreview>";
    }

    // ---- inbound: fulfillment items

    private String getFulfillmentIdentifier(Map<String, String> params) throws Fault {
        String merchantSku = required(params, "MerchantSKU");
        Item item = items.get(merchantSku);
        if (item == null) {
            item = new Item();
            item.merchantSku = merchantSku;
            item.asin = required(params, "ASIN");
            item.condition = required(params, "Condition");
            // A new merchant SKU gets a network SKU from the item count: the first becomes
            // X000000001, the third X000000003; for a known SKU the ASIN and Condition sent are
            // not read. The real service assigns network SKUs itself.
            item.fnsku = String.format("X%09d", items.size() + 1);
            items.put(merchantSku, item);
        }
        return el("FulfillmentNetworkSKU", item.fnsku);
    }

    private String getFulfillmentIdentifierForMsku(Map<String, String> params) throws Fault {
        return el("FulfillmentNetworkSKU", itemByMsku(params).fnsku);
    }

    private String getFulfillmentItemByFnsku(Map<String, String> params) throws Fault {
        String fnsku = required(params, "FulfillmentNetworkSKU");
        for (Item item : items.values()) {
            if (item.fnsku.equals(fnsku)) {
                return itemXml(item);
            }
        }
        throw new Fault(400, "InvalidParameterValue", "Unknown fulfillment network SKU " + fnsku);
    }

    private String getFulfillmentItemByMsku(Map<String, String> params) throws Fault {
        return itemXml(itemByMsku(params));
    }

    private String listAllFulfillmentItems(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        for (Item item : items.values()) {
            result.append(itemXml(item));
        }
        return result.toString();
    }

    // ---- outbound: fulfillment orders

    private String createFulfillmentOrder(Map<String, String> params) throws Fault {
        Order order = new Order();
        order.id = required(params, "MerchantFulfillmentOrderId");
        if (orders.containsKey(order.id)) {
            throw new Fault(400, "InvalidParameterValue", "Order id " + order.id + " is already taken");
        }
        required(params, "ShippingSpeedCategory");
        required(params, "DestinationAddress.Name");
        required(params, "Item.1.MerchantSKU");
        for (String field : List.of("DisplayableOrderId", "DisplayableOrderDateTime", "DisplayableOrderComment", "ShippingSpeedCategory", "FulfillmentMethod", "FulfillmentPolicy")) {
            if (params.containsKey(field)) {
                order.header.put(field, params.get(field));
            }
        }
        order.address = prefixed(params, "DestinationAddress.");
        order.emails = numbered(params, "NotificationEmail");
        order.items = items(params);
        orders.put(order.id, order);
        return "";
    }

    private String getFulfillmentOrder(Map<String, String> params) throws Fault {
        Order order = order(params);
        StringBuilder emails = new StringBuilder();
        for (String email : order.emails) {
            emails.append(el("NotificationEmail", email));
        }
        return "<FulfillmentOrder>" + orderXml(order) + itemsXml("Item", order.items) + emails + "</FulfillmentOrder>";
    }

    private String cancelFulfillmentOrder(Map<String, String> params) throws Fault {
        // Cancelling is done from any status and is the only change an order ever gets here:
        // otherwise it stays RECEIVED and never ships, so its items stay subtracted from supply,
        // unlike real orders, which move on through processing and shipping.
        order(params).status = "CANCELLED";
        return "";
    }

    /** Orders received at or after the start whose method is among those given (any, when none is given). */
    private String listAllFulfillmentOrders(Map<String, String> params) throws Fault {
        Instant start = instant(params, "QueryStartDateTime");
        List<String> methods = numbered(params, "FulfillmentMethod");
        StringBuilder result = new StringBuilder();
        for (Order order : orders.values()) {
            if ((start == null || !order.received.isBefore(start)) && (methods.isEmpty() || methods.contains(order.header.get("FulfillmentMethod")))) {
                result.append("<FulfillmentOrder>").append(orderXml(order)).append("</FulfillmentOrder>");
            }
        }
        return result.toString();
    }

    /** For each asked speed category (all, when none is asked): whether in-stock supply covers every item, and when it would arrive. */
    private String getFulfillmentPreview(Map<String, String> params) throws Fault {
        required(params, "Item.1.MerchantSKU");
        List<String> categories = numbered(params, "ShippingSpeedCategories");
        Map<String, int[]> supply = supply();
        StringBuilder unfulfillable = new StringBuilder();
        for (int n = 1; params.containsKey("Item." + n + ".MerchantSKU"); n++) {
            String sku = params.get("Item." + n + ".MerchantSKU");
            int quantity = number(params, "Item." + n + ".Quantity");
            if (supply.getOrDefault(sku, new int[2])[1] < quantity) {
                unfulfillable.append("<UnfulfillablePreviewItem>").append(el("MerchantSKU", sku)).append(el("Quantity", String.valueOf(quantity)))
                    .append(el("MerchantFulfillmentOrderItemId", params.get("Item." + n + ".MerchantFulfillmentOrderItemId"))).append("</UnfulfillablePreviewItem>");
            }
        }
        StringBuilder result = new StringBuilder();
        for (String category : categories.isEmpty() ? SPEEDS.keySet() : categories) {
            Integer days = SPEEDS.get(category);
            if (days == null) {
                throw new Fault(400, "InvalidParameterValue", "Unknown shipping speed category " + category);
            }
            result.append("<FulfillmentPreview>").append(el("ShippingSpeedCategory", category)).append(el("IsFulfillable", String.valueOf(unfulfillable.length() == 0)))
                .append(el("EstimatedArrivalDateTime", Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()))
                .append(unfulfillable).append("</FulfillmentPreview>");
        }
        return result.toString();
    }

    // ---- inventory

    private String getInventorySupply(Map<String, String> params) throws Fault {
        required(params, "MerchantSKU.1");
        Map<String, int[]> supply = supply();
        StringBuilder result = new StringBuilder();
        for (String sku : numbered(params, "MerchantSKU")) {
            result.append(supplyXml(sku, supply, params));
        }
        return result.toString();
    }

    private String listUpdatedInventorySupply(Map<String, String> params) throws Fault {
        required(params, "QueryStartDateTime");
        Instant start = instant(params, "QueryStartDateTime");
        Map<String, int[]> supply = supply();
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, Instant> changed : supplyChanged.entrySet()) {
            if (!changed.getValue().isBefore(start)) {
                result.append(supplyXml(changed.getKey(), supply, params));
            }
        }
        return result.toString();
    }

    /** Per merchant SKU: {total, in stock}, from the shipments less the orders not cancelled. */
    private Map<String, int[]> supply() {
        Map<String, int[]> supply = new TreeMap<String, int[]>();
        for (Shipment shipment : shipments.values()) {
            if (!NOT_COUNTED.contains(shipment.status)) {
                for (Map.Entry<String, Integer> item : shipment.items.entrySet()) {
                    int[] quantities = supply.computeIfAbsent(item.getKey(), sku -> new int[2]);
                    quantities[0] += item.getValue();
                    // A shipment's whole declared quantity counts as in stock as soon as its
                    // status is RECEIVING or CLOSED; for example, 10 units in a WORKING shipment
                    // give total 10 and in stock 0, and after RECEIVING both are 10. The real
                    // service counts the units it has actually received.
                    quantities[1] += IN_STOCK.contains(shipment.status) ? item.getValue() : 0;
                }
            }
        }
        for (Order order : orders.values()) {
            if (!order.status.equals("CANCELLED")) {
                for (Map.Entry<String, Integer> item : order.items.entrySet()) {
                    int[] quantities = supply.computeIfAbsent(item.getKey(), sku -> new int[2]);
                    quantities[0] -= item.getValue();
                    quantities[1] -= item.getValue();
                }
            }
        }
        return supply;
    }

    // ---- reading the request

    private static String required(Map<String, String> params, String name) throws Fault {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Fault(400, "MissingParameter", "The parameter " + name + " is required");
        }
        return value;
    }

    private static int number(Map<String, String> params, String name) throws Fault {
        try {
            return Integer.parseInt(required(params, name));
        } catch (NumberFormatException e) {
            throw new Fault(400, "InvalidParameterValue", name + " is not a number: " + params.get(name));
        }
    }

    private static Instant instant(Map<String, String> params, String name) throws Fault {
        try {
            return params.containsKey(name) ? Instant.parse(params.get(name)) : null;
        } catch (DateTimeParseException e) {
            throw new Fault(400, "InvalidParameterValue", name + " is not an ISO 8601 time: " + params.get(name));
        }
    }

    /** NAME.1, NAME.2, … */
    private static List<String> numbered(Map<String, String> params, String name) {
        List<String> values = new ArrayList<String>();
        for (int n = 1; params.containsKey(name + "." + n); n++) {
            values.add(params.get(name + "." + n));
        }
        return values;
    }

    /** Item.N.MerchantSKU and Item.N.Quantity, as merchant SKU to quantity. */
    private static Map<String, Integer> items(Map<String, String> params) throws Fault {
        Map<String, Integer> items = new LinkedHashMap<String, Integer>();
        for (int n = 1; params.containsKey("Item." + n + ".MerchantSKU"); n++) {
            items.put(params.get("Item." + n + ".MerchantSKU"), number(params, "Item." + n + ".Quantity"));
        }
        return items;
    }

    /** The members of a dotted parameter, such as ShipFromAddress.City, by member name. */
    private static Map<String, String> prefixed(Map<String, String> params, String prefix) {
        Map<String, String> members = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().startsWith(prefix)) {
                members.put(param.getKey().substring(prefix.length()), param.getValue());
            }
        }
        return members;
    }

    private static void header(Shipment shipment, Map<String, String> params) {
        shipment.name = params.getOrDefault("ShipmentName", shipment.name);
        shipment.centre = params.getOrDefault("DestinationFulfillmentCenter", shipment.centre);
        shipment.labelPreference = params.getOrDefault("LabelPreference", shipment.labelPreference);
        Map<String, String> address = prefixed(params, "ShipFromAddress.");
        if (!address.isEmpty()) {
            shipment.address = address;
        }
    }

    private Shipment shipment(Map<String, String> params) throws Fault {
        Shipment shipment = shipments.get(required(params, "ShipmentId"));
        if (shipment == null) {
            throw new Fault(400, "InvalidParameterValue", "Unknown shipment id " + params.get("ShipmentId"));
        }
        return shipment;
    }

    private Item itemByMsku(Map<String, String> params) throws Fault {
        Item item = items.get(required(params, "MerchantSKU"));
        if (item == null) {
            throw new Fault(400, "InvalidParameterValue", "Unknown merchant SKU " + params.get("MerchantSKU"));
        }
        return item;
    }

    private Order order(Map<String, String> params) throws Fault {
        Order order = orders.get(required(params, "MerchantFulfillmentOrderId"));
        if (order == null) {
            throw new Fault(400, "InvalidParameterValue", "Unknown fulfillment order id " + params.get("MerchantFulfillmentOrderId"));
        }
        return order;
    }

    // ---- writing the answer

    private static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static String addressXml(String name, Map<String, String> address) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, String> member : address.entrySet()) {
            xml.append(el(member.getKey(), member.getValue()));
        }
        return address.isEmpty() ? "" : "<" + name + ">" + xml + "</" + name + ">";
    }

    private static String itemsXml(String name, Map<String, Integer> items) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, Integer> item : items.entrySet()) {
            xml.append("<").append(name).append(">").append(el("MerchantSKU", item.getKey())).append(el("Quantity", String.valueOf(item.getValue()))).append("</").append(name).append(">");
        }
        return xml.toString();
    }

    private static String shipmentXml(String name, Shipment shipment) {
        return "<" + name + ">" + el("ShipmentId", shipment.id) + el("ShipmentName", shipment.name) + el("DestinationFulfillmentCenter", shipment.centre)
            + addressXml("ShipFromAddress", shipment.address) + el("LabelPreference", shipment.labelPreference) + el("ShipmentStatus", shipment.status)
            + el("CreatedDate", shipment.created.toString()) + "</" + name + ">";
    }

    private static String itemXml(Item item) {
        return "<FulfillmentItem>" + el("MerchantSKU", item.merchantSku) + el("FulfillmentNetworkSKU", item.fnsku) + el("ASIN", item.asin)
            + el("Condition", item.condition) + "</FulfillmentItem>";
    }

    private static String orderXml(Order order) {
        StringBuilder header = new StringBuilder(el("MerchantFulfillmentOrderId", order.id));
        for (Map.Entry<String, String> field : order.header.entrySet()) {
            header.append(el(field.getKey(), field.getValue()));
        }
        return header + addressXml("DestinationAddress", order.address) + el("FulfillmentOrderStatus", order.status)
            + el("ReceivedDateTime", order.received.toString());
    }

    private String supplyXml(String sku, Map<String, int[]> supply, Map<String, String> params) {
        int[] quantities = supply.getOrDefault(sku, new int[2]);
        Item item = "Detailed".equals(params.get("ResponseGroup")) ? items.get(sku) : null;
        return "<MerchantSKUSupply>" + el("MerchantSKU", sku) + (item == null ? "" : el("FulfillmentNetworkSKU", item.fnsku) + el("ASIN", item.asin))
            + el("TotalSupplyQuantity", String.valueOf(quantities[0])) + el("InStockSupplyQuantity", String.valueOf(quantities[1])) + "</MerchantSKUSupply>";
    }
}
