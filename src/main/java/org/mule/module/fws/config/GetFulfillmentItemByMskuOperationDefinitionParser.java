/*
 * Supplies GetFulfillmentItemByMskuMessageProcessor as the processor class to the inherited
 * operation definition parsing.
 */
package org.mule.module.fws.config;

public class GetFulfillmentItemByMskuOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetFulfillmentItemByMskuOperationDefinitionParser() {
        super(GetFulfillmentItemByMskuMessageProcessor.class);
    }
}
