/*
 * Builds a CreateFulfillmentOrderMessageProcessor bean from an operation element's attributes,
 * using the shared parsing rules.
 */
package org.mule.module.fws.config;

public class CreateFulfillmentOrderOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public CreateFulfillmentOrderOperationDefinitionParser() {
        super(CreateFulfillmentOrderMessageProcessor.class);
    }
}
