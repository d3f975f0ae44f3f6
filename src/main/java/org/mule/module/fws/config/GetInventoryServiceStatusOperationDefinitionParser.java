/*
 * Supplies GetInventoryServiceStatusMessageProcessor as the processor class to the inherited
 * operation definition parsing.
 */
package org.mule.module.fws.config;

public class GetInventoryServiceStatusOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetInventoryServiceStatusOperationDefinitionParser() {
        super(GetInventoryServiceStatusMessageProcessor.class);
    }
}
