/*
 * Turns each public operation into one signed form POST to the inbound, outbound or inventory FWS
 * endpoint, and turns the XML answer back into Strings, Maps and Lists. An operation first gathers
 * its arguments into an ordered name-to-value map through params, address, items and numbered,
 * which drop null values and number repeated ones. inbound, outbound or inventory then pick the
 * endpoint URL and API version, and call adds the action, credentials, timestamp and signature,
 * posts the form and returns the {Action}Result element. status, record and list read that
 * element, with toJava mapping nested elements. The key and URL fields are read on every call, so
 * the secret key must be set before the first operation.
 */
package org.mule.module.fws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mule.module.fws.api.Address;
import org.mule.module.fws.api.LabelPreference;
import org.mule.module.fws.api.ShipmentStatus;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Connector for the Fulfillment Web Service (FWS): inbound shipments and fulfillment items
 * (inbound service), fulfillment orders (outbound service) and inventory supply (inventory
 * service). Each operation signs one FWS action, posts it to its service's URL and returns the
 * answer as plain Java: a status as its String, a record as a Map (a repeated member as a List),
 * a list as a List, and nothing for a write. An FWS error answer is thrown as an IOException whose
 * message holds the error's code and message.
 */
public class FWSCloudConnector {

    /**
     * Sent as the Version parameter of every call to the matching service; each service has its
     * own API version.
     */
    private static final String INBOUND_VERSION = "2007-05-10";
    private static final String OUTBOUND_VERSION = "2007-08-02";
    private static final String INVENTORY_VERSION = "2009-07-31";

    /**
     * Sent as AWSAccessKeyId; when null, params drops it and the form carries no key field.
     */
    private String accessKey;
    /**
     * Key for the HMAC-SHA1 signature in sign, which reads its bytes on every call, so it must be
     * set before any operation runs.
     */
    private String secretKey;
    /**
     * Endpoint defaults; each operation reads its field when it runs, so a setter affects only
     * later calls.
     */
    private String inboundUrl = "https://fba-inbound.amazonaws.com/";
    private String outboundUrl = "https://fba-outbound.amazonaws.com/";
    private String inventoryUrl = "https://fba-inventory.amazonaws.com/";

    /**
     * The answer is the text of the Status element under GetServiceStatusResult.
     */
    public String getInboundServiceStatus() throws IOException {
        return status(inbound("GetServiceStatus", params()));
    }

    /** Creates or replaces a shipment with its items (a Map from merchant SKU to quantity). */
    public void putInboundShipment(String shipmentId, String shipmentName, String destinationFulfillmentCenter, Address shipFromAddress, LabelPreference labelPreference, Object itemQuantities) throws IOException {
        // LabelPreference goes out as the enum constant's name, such as SELLER_LABEL; any null
        // argument is left out of the form.
        Map<String, String> params = params("ShipmentId", shipmentId, "ShipmentName", shipmentName, "DestinationFulfillmentCenter", destinationFulfillmentCenter, "LabelPreference", name(labelPreference));
        address(params, "ShipFromAddress", shipFromAddress);
        // itemQuantities must be a Map or null; each entry becomes Item.n.MerchantSKU and
        // Item.n.Quantity, with no order item id.
        items(params, itemQuantities, null);
        inbound("PutInboundShipment", params);
    }

    /**
     * Same fields as putInboundShipment but with no items, so only the shipment's own data is
     * sent.
     */
    public void putInboundShipmentData(String shipmentId, String shipmentName, String destinationFulfillmentCenter, Address shipFromAddress, LabelPreference labelPreference) throws IOException {
        Map<String, String> params = params("ShipmentId", shipmentId, "ShipmentName", shipmentName, "DestinationFulfillmentCenter", destinationFulfillmentCenter, "LabelPreference", name(labelPreference));
        address(params, "ShipFromAddress", shipFromAddress);
        inbound("PutInboundShipmentData", params);
    }

    public void putInboundShipmentItems(String shipmentId, Object itemQuantities) throws IOException {
        Map<String, String> params = params("ShipmentId", shipmentId);
        items(params, itemQuantities, null);
        inbound("PutInboundShipmentItems", params);
    }

    public void deleteInboundShipmentItems(String merchantSku, String shipmentId) throws IOException {
        Map<String, String> params = params("ShipmentId", shipmentId);
        // The one SKU goes out as MerchantSKU.1.
        numbered(params, "MerchantSKU", merchantSku);
        inbound("DeleteInboundShipmentItems", params);
    }

    public void setInboundShipmentStatus(String shipmentId, ShipmentStatus shipmentStatus) throws IOException {
        inbound("SetInboundShipmentStatus", params("ShipmentId", shipmentId, "ShipmentStatus", name(shipmentStatus)));
    }

    public Object getInboundShipment(String shipmentId) throws IOException {
        // The result's first child element becomes the returned Map or String, or null when the
        // result has none.
        return record(inbound("GetInboundShipmentData", params("ShipmentId", shipmentId)));
    }

    public List<Object> listInboundShipments(ShipmentStatus shipmentStatus, Date createdAfter, Date createdBefore) throws IOException {
        // Each null filter is left out, so with all three null only the fixed call fields are
        // sent; dates go out as UTC instant strings.
        return list(inbound("ListInboundShipments", params("ShipmentStatus", name(shipmentStatus), "CreatedAfter", date(createdAfter), "CreatedBefore", date(createdBefore))));
    }

    public List<Object> listInboundShipmentItems(String shipmentId) throws IOException {
        return list(inbound("ListInboundShipmentItems", params("ShipmentId", shipmentId)));
    }

    public Object getInboundShipmentPreview(Object items, Address address, LabelPreference labelPreference) throws IOException {
        // Unlike putInboundShipment no shipment id is sent, only the address, label preference and
        // item quantities.
        Map<String, String> params = params("LabelPreference", name(labelPreference));
        address(params, "ShipFromAddress", address);
        items(params, items, null);
        return record(inbound("GetInboundShipmentPreview", params));
    }

    /** Registers the merchant SKU with its ASIN and condition and gives its fulfillment network SKU. */
    public Object getFulfillmentIdentifier(String merchantSku, String asin, String condition) throws IOException {
        return record(inbound("GetFulfillmentIdentifier", params("MerchantSKU", merchantSku, "ASIN", asin, "Condition", condition)));
    }

    public Object getFulfillmentIdentifierForMsku(String merchantSku) throws IOException {
        return record(inbound("GetFulfillmentIdentifierForMSKU", params("MerchantSKU", merchantSku)));
    }

    public Object getFulfillmentItemByFnsku(String fulfillmentNetworkSku) throws IOException {
        return record(inbound("GetFulfillmentItemByFNSKU", params("FulfillmentNetworkSKU", fulfillmentNetworkSku)));
    }

    public Object getFulfillmentItemByMsku(String merchantSku) throws IOException {
        return record(inbound("GetFulfillmentItemByMSKU", params("MerchantSKU", merchantSku)));
    }

    public List<Object> listFulfillmentItems() throws IOException {
        // No filter parameters are sent; every element child of the result becomes one list entry.
        return list(inbound("ListAllFulfillmentItems", params()));
    }

    public String getOutboundServiceStatus() throws IOException {
        return status(outbound("GetServiceStatus", params()));
    }

    /** emails: one address, or an array or Collection of them; items: a Map from merchant SKU to quantity. */
    public void createFulfillmentOrder(String orderId, String displayableOrderId, Address destinationAddress, String fulfillmentPolicy, String fulfillmentMethod, String shippingSpeedCategory, String displayableOrderComment, Date displayableOrderDate, Object emails, Object items) throws IOException {
        // Null text and date fields are dropped; the order date goes out as
        // DisplayableOrderDateTime in UTC instant form.
        Map<String, String> params = params("MerchantFulfillmentOrderId", orderId, "DisplayableOrderId", displayableOrderId, "FulfillmentPolicy", fulfillmentPolicy, "FulfillmentMethod", fulfillmentMethod, "ShippingSpeedCategory", shippingSpeedCategory, "DisplayableOrderComment", displayableOrderComment, "DisplayableOrderDateTime", date(displayableOrderDate));
        address(params, "DestinationAddress", destinationAddress);
        // One address becomes NotificationEmail.1; an array or Collection of three becomes
        // NotificationEmail.1 to NotificationEmail.3.
        numbered(params, "NotificationEmail", emails);
        items(params, items, null);
        outbound("CreateFulfillmentOrder", params);
    }

    public Object getFulfillmentOrder(String orderId) throws IOException {
        return record(outbound("GetFulfillmentOrder", params("MerchantFulfillmentOrderId", orderId)));
    }

    public void cancelFulfillmentOrder(String orderId) throws IOException {
        outbound("CancelFulfillmentOrder", params("MerchantFulfillmentOrderId", orderId));
    }

    /** fulfillmentMethod: one method, or an array or Collection of them. */
    public List<Object> listFulfillmentOrders(Date startDate, Object fulfillmentMethod) throws IOException {
        // With startDate null, no QueryStartDateTime is sent.
        Map<String, String> params = params("QueryStartDateTime", date(startDate));
        numbered(params, "FulfillmentMethod", fulfillmentMethod);
        return list(outbound("ListAllFulfillmentOrders", params));
    }

    /** shippingSpeedCategories: one category or several separated by commas. */
    public List<Object> getFulfillmentPreview(Address address, Object items, String shippingSpeedCategories, String orderItemId) throws IOException {
        Map<String, String> params = params();
        address(params, "Address", address);
        // The same orderItemId is attached to every item as Item.n.MerchantFulfillmentOrderItemId.
        items(params, items, orderItemId);
        // Trims, then splits on commas with any spaces around them: "Standard , Expedited" gives
        // ShippingSpeedCategories.1=Standard and ShippingSpeedCategories.2=Expedited. An empty
        // string still sends one empty category.
        numbered(params, "ShippingSpeedCategories", shippingSpeedCategories == null ? null : List.of(shippingSpeedCategories.trim().split("\\s*,\\s*")));
        return list(outbound("GetFulfillmentPreview", params));
    }

    public String getInventoryServiceStatus() throws IOException {
        return status(inventory("GetServiceStatus", params()));
    }

    public Object getInventorySupply(String merchantSku, String responseGroup) throws IOException {
        Map<String, String> params = params("ResponseGroup", responseGroup);
        numbered(params, "MerchantSKU", merchantSku);
        return record(inventory("GetInventorySupply", params));
    }

    public List<Object> listUpdatedInventorySupply(Date startDateTime, String responseGroup) throws IOException {
        return list(inventory("ListUpdatedInventorySupply", params("QueryStartDateTime", date(startDateTime), "ResponseGroup", responseGroup)));
    }

    /**
     * Each of these three pairs a service's URL with its API version before handing off to call.
     */
    private Element inbound(String action, Map<String, String> params) throws IOException {
        return call(inboundUrl, INBOUND_VERSION, action, params);
    }

    private Element outbound(String action, Map<String, String> params) throws IOException {
        return call(outboundUrl, OUTBOUND_VERSION, action, params);
    }

    private Element inventory(String action, Map<String, String> params) throws IOException {
        return call(inventoryUrl, INVENTORY_VERSION, action, params);
    }

    /** Posts the signed action and gives the answer's {Action}Result element. */
    private Element call(String url, String version, String action, Map<String, String> params) throws IOException {
        // Truncating to seconds makes Instant.toString give a UTC form with no fraction; the same
        // string is both sent and signed, so it is computed once.
        String timestamp = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        // These fixed fields come first in the LinkedHashMap and the operation's own follow, and
        // that insertion order is the body's order. The signature is HMAC-SHA1 over the action
        // name followed by the timestamp, so GetServiceStatus signs "GetServiceStatus" plus that
        // timestamp string.
        Map<String, String> form = params("Action", action, "Version", version, "AWSAccessKeyId", accessKey, "Timestamp", timestamp, "Signature", sign(action + timestamp));
        // A parameter named like a fixed field would replace its value while keeping the fixed
        // field's position.
        form.putAll(params);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            // Names and values are form-encoded in UTF-8, a space becoming +, and joined by & with
            // none before the first field, to match the Content-Type set below.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setRequestMethod("POST");
        // Required before getOutputStream can be used to write the body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the request; a 4xx or 5xx answer carries its XML on the error
        // stream, not the input stream.
        boolean failed = connection.getResponseCode() >= 400;
        Element answer;
        try (InputStream in = failed ? connection.getErrorStream() : connection.getInputStream()) {
            // The whole answer is parsed into a DOM; a parser or XML error becomes an IOException
            // naming the URL and HTTP code.
            answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Unreadable answer from " + url + " (HTTP " + connection.getResponseCode() + "): " + e.getMessage(), e);
        }
        if (failed) {
            // An error answer must hold Error with Code and Message children; if any is missing,
            // child throws its own IOException instead.
            Element error = child(answer, "Error");
            throw new IOException("FWS error " + child(error, "Code").getTextContent() + ": " + child(error, "Message").getTextContent());
        }
        // A success answer must hold the action name plus Result, such as
        // GetInboundShipmentDataResult; child throws when it is absent.
        return child(answer, action + "Result");
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException is rethrown unchecked, so operations declare only
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    /** Name and value pairs, those with a null value left out. */
    private static Map<String, String> params(String... namesAndValues) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Arguments alternate name and value, so the count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException. params("A", "1", "B", null) gives {A=1}.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                params.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return params;
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    /**
     * Null stays null so params drops the field; a Date goes out as its UTC instant string.
     */
    private static String date(Date value) {
        return value == null ? null : value.toInstant().toString();
    }

    private static void address(Map<String, String> params, String prefix, Address address) {
        if (address != null) {
            // Fields are named prefix.Field, such as ShipFromAddress.City; null fields are
            // skipped, and a null address adds nothing.
            params.putAll(params(prefix + ".Name", address.getName(), prefix + ".AddressLine1", address.getAddressLine1(), prefix + ".AddressLine2", address.getAddressLine2(), prefix + ".City", address.getCity(), prefix + ".StateOrProvinceCode", address.getStateOrProvinceCode(), prefix + ".CountryCode", address.getCountryCode(), prefix + ".PostalCode", address.getPostalCode()));
        }
    }

    /** A Map from merchant SKU to quantity as Item.1.MerchantSKU, Item.1.Quantity, …; each item may carry the order item id. */
    private static void items(Map<String, String> params, Object items, String orderItemId) {
        if (items != null) {
            int n = 1;
            // items must be a Map, or the cast throws ClassCastException. Numbering starts at 1
            // and follows the Map's iteration order: a LinkedHashMap {A=2, B=5} gives
            // Item.1.MerchantSKU=A, Item.1.Quantity=2, Item.2.MerchantSKU=B, Item.2.Quantity=5.
            for (Map.Entry<?, ?> item : ((Map<?, ?>) items).entrySet()) {
                // Keys and quantities pass through String.valueOf; a null orderItemId makes params
                // leave the id field out.
                params.putAll(params("Item." + n + ".MerchantSKU", String.valueOf(item.getKey()), "Item." + n + ".Quantity", String.valueOf(item.getValue()), "Item." + n + ".MerchantFulfillmentOrderItemId", orderItemId));
                n++;
            }
        }
    }

    /** One value, or an array or Collection of values, as NAME.1, NAME.2, … */
    private static void numbered(Map<String, String> params, String name, Object values) {
        if (values != null) {
            int n = 1;
            // An Object[] or a Collection is numbered element by element; any other value, a
            // String included, is one element, so "x" gives NAME.1=x.
            for (Object value : values instanceof Object[] ? Arrays.asList((Object[]) values) : values instanceof Collection ? (Collection<?>) values : List.of(values)) {
                params.put(name + "." + n++, String.valueOf(value));
            }
        }
    }

    private static Element child(Element parent, String name) throws IOException {
        // Only direct children are searched and the first element with that name wins; text and
        // other nodes are skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                return (Element) node;
            }
        }
        throw new IOException("The FWS answer has no " + name + " in " + parent.getNodeName());
    }

    private static String status(Element result) throws IOException {
        return child(result, "Status").getTextContent();
    }

    /** The result's one member, as plain Java; null when there is none. */
    private static Object record(Element result) {
        // Only the first member is kept; any further element children of the result are dropped.
        List<Object> members = list(result);
        return members.isEmpty() ? null : members.get(0);
    }

    /** Each member of the result, as plain Java. */
    private static List<Object> list(Element result) {
        List<Object> members = new ArrayList<Object>();
        for (Node node = result.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                members.add(toJava((Element) node));
            }
        }
        return members;
    }

    /** A text element is its String; an element with children a Map from child name to value, a repeated child a List. */
    @SuppressWarnings("unchecked")
    private static Object toJava(Element element) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                // A repeated name merges into a List: the second value starts an ArrayList with
                // the first, and later ones are appended. toJava never returns a List itself, so a
                // List found here is always one this merge built. For
                // <A><B>1</B><B>2</B><C>3</C></A> the result is {B=[1, 2], C=3}.
                map.merge(node.getNodeName(), toJava((Element) node), (first, next) -> {
                    List<Object> repeated = first instanceof List ? (List<Object>) first : new ArrayList<Object>(List.of(first));
                    repeated.add(next);
                    return repeated;
                });
            }
        }
        // With no element children the value is the element's text, empty for an empty element;
        // text beside child elements is dropped.
        return map.isEmpty() ? element.getTextContent() : map;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * call passes this string to URI.create, so it must be a valid absolute URI.
     */
    public void setInboundUrl(String inboundUrl) {
        this.inboundUrl = inboundUrl;
    }

    public void setOutboundUrl(String outboundUrl) {
        this.outboundUrl = outboundUrl;
    }

    public void setInventoryUrl(String inventoryUrl) {
        this.inventoryUrl = inventoryUrl;
    }
}
