/*
 * Builds a GetFulfillmentIdentifierForMskuMessageProcessor bean from an operation element's
 * attributes, using the shared parsing rules.
 */
package org.mule.module.fws.config;

public class GetFulfillmentIdentifierForMskuOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetFulfillmentIdentifierForMskuOperationDefinitionParser() {
        super(GetFulfillmentIdentifierForMskuMessageProcessor.class);
    }
}
