/*
 * Supplies GetFulfillmentOrderMessageProcessor as the processor class to the inherited operation
 * definition parsing.
 */
package org.mule.module.fws.config;

public class GetFulfillmentOrderOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetFulfillmentOrderOperationDefinitionParser() {
        super(GetFulfillmentOrderMessageProcessor.class);
    }
}
