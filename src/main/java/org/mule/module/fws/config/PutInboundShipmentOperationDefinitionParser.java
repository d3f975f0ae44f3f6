/*
 * Hands PutInboundShipmentMessageProcessor to the shared operation parser base as this operation's
 * processor.
 */
package org.mule.module.fws.config;

public class PutInboundShipmentOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public PutInboundShipmentOperationDefinitionParser() {
        super(PutInboundShipmentMessageProcessor.class);
    }
}
