/*
 * Supplies GetFulfillmentIdentifierMessageProcessor as the processor class to the inherited
 * operation definition parsing.
 */
package org.mule.module.fws.config;

public class GetFulfillmentIdentifierOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetFulfillmentIdentifierOperationDefinitionParser() {
        super(GetFulfillmentIdentifierMessageProcessor.class);
    }
}
