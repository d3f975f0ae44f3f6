/*
 * Supplies GetInboundShipmentMessageProcessor as the processor class to the inherited operation
 * definition parsing.
 */
package org.mule.module.fws.config;

public class GetInboundShipmentOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetInboundShipmentOperationDefinitionParser() {
        super(GetInboundShipmentMessageProcessor.class);
    }
}
