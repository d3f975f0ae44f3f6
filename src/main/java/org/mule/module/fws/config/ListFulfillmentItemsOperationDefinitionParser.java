/*
 * Gives the shared operation parser base ListFulfillmentItemsMessageProcessor, the processor for
 * this operation.
 */
package org.mule.module.fws.config;

public class ListFulfillmentItemsOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public ListFulfillmentItemsOperationDefinitionParser() {
        super(ListFulfillmentItemsMessageProcessor.class);
    }
}
