/*
 * Passes GetOutboundServiceStatusMessageProcessor as the processor class to the shared operation
 * parser base.
 */
package org.mule.module.fws.config;

public class GetOutboundServiceStatusOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetOutboundServiceStatusOperationDefinitionParser() {
        super(GetOutboundServiceStatusMessageProcessor.class);
    }
}
