/*
 * Hands ListUpdatedInventorySupplyMessageProcessor to the shared operation parser base as the
 * processor class to use.
 */
package org.mule.module.fws.config;

public class ListUpdatedInventorySupplyOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public ListUpdatedInventorySupplyOperationDefinitionParser() {
        super(ListUpdatedInventorySupplyMessageProcessor.class);
    }
}
