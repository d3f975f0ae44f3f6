/*
 * Passes ListInboundShipmentItemsMessageProcessor to the shared operation parser base as the class
 * it works with.
 */
package org.mule.module.fws.config;

public class ListInboundShipmentItemsOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public ListInboundShipmentItemsOperationDefinitionParser() {
        super(ListInboundShipmentItemsMessageProcessor.class);
    }
}
