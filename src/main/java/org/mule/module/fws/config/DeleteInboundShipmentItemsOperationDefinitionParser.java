/*
 * Builds a DeleteInboundShipmentItemsMessageProcessor bean from an operation element's attributes,
 * using the shared parsing rules.
 */
package org.mule.module.fws.config;

public class DeleteInboundShipmentItemsOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public DeleteInboundShipmentItemsOperationDefinitionParser() {
        super(DeleteInboundShipmentItemsMessageProcessor.class);
    }
}
