/*
 * Passes PutInboundShipmentDataMessageProcessor to the shared operation parser base through its
 * constructor.
 */
package org.mule.module.fws.config;

public class PutInboundShipmentDataOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public PutInboundShipmentDataOperationDefinitionParser() {
        super(PutInboundShipmentDataMessageProcessor.class);
    }
}
