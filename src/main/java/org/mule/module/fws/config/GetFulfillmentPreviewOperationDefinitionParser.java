/*
 * Supplies GetFulfillmentPreviewMessageProcessor as the processor class to the inherited operation
 * definition parsing.
 */
package org.mule.module.fws.config;

public class GetFulfillmentPreviewOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetFulfillmentPreviewOperationDefinitionParser() {
        super(GetFulfillmentPreviewMessageProcessor.class);
    }
}
