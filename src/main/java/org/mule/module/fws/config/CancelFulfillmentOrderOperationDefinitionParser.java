/*
 * Builds a CancelFulfillmentOrderMessageProcessor bean from an operation element's attributes,
 * using the shared parsing rules.
 */
package org.mule.module.fws.config;

public class CancelFulfillmentOrderOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public CancelFulfillmentOrderOperationDefinitionParser() {
        super(CancelFulfillmentOrderMessageProcessor.class);
    }
}
