/*
 * Hands ListFulfillmentOrdersMessageProcessor to the shared operation parser base through its
 * constructor.
 */
package org.mule.module.fws.config;

public class ListFulfillmentOrdersOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public ListFulfillmentOrdersOperationDefinitionParser() {
        super(ListFulfillmentOrdersMessageProcessor.class);
    }
}
