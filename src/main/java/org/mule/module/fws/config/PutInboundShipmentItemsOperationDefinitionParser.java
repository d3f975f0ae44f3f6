/*
 * Gives the shared operation parser base PutInboundShipmentItemsMessageProcessor as the processor
 * class for this operation.
 */
package org.mule.module.fws.config;

public class PutInboundShipmentItemsOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public PutInboundShipmentItemsOperationDefinitionParser() {
        super(PutInboundShipmentItemsMessageProcessor.class);
    }
}
