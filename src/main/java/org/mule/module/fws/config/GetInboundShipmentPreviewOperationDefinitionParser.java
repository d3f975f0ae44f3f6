/*
 * Supplies GetInboundShipmentPreviewMessageProcessor as the processor class to the inherited
 * operation definition parsing.
 */
package org.mule.module.fws.config;

public class GetInboundShipmentPreviewOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetInboundShipmentPreviewOperationDefinitionParser() {
        super(GetInboundShipmentPreviewMessageProcessor.class);
    }
}
