/*
 * Passes SetInboundShipmentStatusMessageProcessor to the shared operation parser base as the class
 * it is built with.
 */
package org.mule.module.fws.config;

public class SetInboundShipmentStatusOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public SetInboundShipmentStatusOperationDefinitionParser() {
        super(SetInboundShipmentStatusMessageProcessor.class);
    }
}
