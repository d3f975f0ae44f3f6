/*
 * Supplies GetInventorySupplyMessageProcessor as the processor class to the inherited operation
 * definition parsing.
 */
package org.mule.module.fws.config;

public class GetInventorySupplyOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public GetInventorySupplyOperationDefinitionParser() {
        super(GetInventorySupplyMessageProcessor.class);
    }
}
