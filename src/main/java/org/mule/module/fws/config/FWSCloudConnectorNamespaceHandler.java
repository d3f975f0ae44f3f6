/*
 * This handler binds the XML element names of the connector's namespace to the code that builds
 * beans from them. The config element maps directly to the connector class. Each operation
 * element, such as delete-inbound-shipment-items or get-fulfillment-identifier-for-msku, gets its
 * own definition parser instance. The element names registered here are the names configurations
 * must use.
 */
package org.mule.module.fws.config;

import org.mule.config.spring.handlers.AbstractPojoNamespaceHandler;
import org.mule.module.fws.FWSCloudConnector;

/** 
 * Registers the bean definition parsers for the connector's config element and its operation elements.
 */
public class FWSCloudConnectorNamespaceHandler
    extends AbstractPojoNamespaceHandler
{


    /**
     * Called when the namespace handler is set up. Each element must be registered here, or
     * configurations that use it cannot be parsed.
     */
    @Override
    public void init() {
        // registerPojo lets the config element build a FWSCloudConnector directly, without a
        // dedicated parser class. That is the instance operation processors can receive through
        // setObject.
        registerPojo("config", FWSCloudConnector.class);
        // Every remaining line pairs one operation element name with a new parser. Renaming a
        // string breaks existing configurations that use the old element name, and adding an
        // operation needs a line here as well.
        registerMuleBeanDefinitionParser("delete-inbound-shipment-items", new DeleteInboundShipmentItemsOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-fulfillment-identifier", new GetFulfillmentIdentifierOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-fulfillment-identifier-for-msku", new GetFulfillmentIdentifierForMskuOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-fulfillment-item-by-fnsku", new GetFulfillmentItemByFnskuOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-fulfillment-item-by-msku", new GetFulfillmentItemByMskuOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-inbound-shipment", new GetInboundShipmentOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-inbound-shipment-preview", new GetInboundShipmentPreviewOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-inbound-service-status", new GetInboundServiceStatusOperationDefinitionParser());
        registerMuleBeanDefinitionParser("list-fulfillment-items", new ListFulfillmentItemsOperationDefinitionParser());
        registerMuleBeanDefinitionParser("list-inbound-shipment-items", new ListInboundShipmentItemsOperationDefinitionParser());
        registerMuleBeanDefinitionParser("list-inbound-shipments", new ListInboundShipmentsOperationDefinitionParser());
        registerMuleBeanDefinitionParser("put-inbound-shipment-data", new PutInboundShipmentDataOperationDefinitionParser());
        registerMuleBeanDefinitionParser("put-inbound-shipment", new PutInboundShipmentOperationDefinitionParser());
        registerMuleBeanDefinitionParser("put-inbound-shipment-items", new PutInboundShipmentItemsOperationDefinitionParser());
        registerMuleBeanDefinitionParser("set-inbound-shipment-status", new SetInboundShipmentStatusOperationDefinitionParser());
        registerMuleBeanDefinitionParser("cancel-fulfillment-order", new CancelFulfillmentOrderOperationDefinitionParser());
        registerMuleBeanDefinitionParser("create-fulfillment-order", new CreateFulfillmentOrderOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-fulfillment-order", new GetFulfillmentOrderOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-fulfillment-preview", new GetFulfillmentPreviewOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-outbound-service-status", new GetOutboundServiceStatusOperationDefinitionParser());
        registerMuleBeanDefinitionParser("list-fulfillment-orders", new ListFulfillmentOrdersOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-inventory-supply", new GetInventorySupplyOperationDefinitionParser());
        registerMuleBeanDefinitionParser("get-inventory-service-status", new GetInventoryServiceStatusOperationDefinitionParser());
        registerMuleBeanDefinitionParser("list-updated-inventory-supply", new ListUpdatedInventorySupplyOperationDefinitionParser());
    }

}
