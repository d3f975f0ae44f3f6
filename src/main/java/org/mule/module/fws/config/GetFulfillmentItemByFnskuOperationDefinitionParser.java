/*
 * Passes GetFulfillmentItemByFnskuMessageProcessor, which calls the connector with the resolved
 * fulfillmentNetworkSku, to the inherited parsing.
 */
package org.mule.module.fws.config;

public class GetFulfillmentItemByFnskuOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetFulfillmentItemByFnskuOperationDefinitionParser() {
        super(GetFulfillmentItemByFnskuMessageProcessor.class);
    }
}
