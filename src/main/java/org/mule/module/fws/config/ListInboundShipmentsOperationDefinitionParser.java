/*
 * Gives the shared operation parser base ListInboundShipmentsMessageProcessor as this operation's
 * processor class.
 */
package org.mule.module.fws.config;

public class ListInboundShipmentsOperationDefinitionParser extends AbstractOperationDefinitionParser {

    public ListInboundShipmentsOperationDefinitionParser() {
        super(ListInboundShipmentsMessageProcessor.class);
    }
}
