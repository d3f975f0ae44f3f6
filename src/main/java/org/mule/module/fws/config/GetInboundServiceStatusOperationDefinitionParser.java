/*
 * Supplies GetInboundServiceStatusMessageProcessor as the processor class to the inherited
 * operation definition parsing.
 */
package org.mule.module.fws.config;

public class GetInboundServiceStatusOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetInboundServiceStatusOperationDefinitionParser() {
        super(GetInboundServiceStatusMessageProcessor.class);
    }
}
