/*
 * Starts the host from no-config.xml and checks that one connector sits in the registry and is the
 * object held by both the inbound-status and outbound-status processors; then starts it from
 * two-configs.xml and expects initialisation to fail with a message mentioning multiple instances.
 */
package org.mule.module.fws.config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.module.fws.FWSCloudConnector;

/**
 * How an operation finds its connector when its element names no fws:config.
 */
public class MessageProcessorInitialisationTest {

    @Test
    public void withNoConfigTheFirstProcessorRegistersADefaultConnectorThatTheOthersShare() throws Exception {
        MuleContext context = MuleContext.start("classpath:no-config.xml");
        // Lookup by type throws when more than one connector is registered, so getting past it
        // means there is exactly one.
        FWSCloudConnector connector = context.getRegistry().lookupObject(FWSCloudConnector.class);
        assertNotNull(connector);
        assertSame(connector, ((GetInboundServiceStatusMessageProcessor) context.getRegistry().lookupObject("inbound-status")).object);
        assertSame(connector, ((GetOutboundServiceStatusMessageProcessor) context.getRegistry().lookupObject("outbound-status")).object);
    }

    @Test
    public void withTwoConfigsAProcessorWithoutConfigRefFailsAtInitialise() throws Exception {
        try {
            MuleContext.start("classpath:two-configs.xml");
            fail("initialise did not fail");
        } catch (InitialisationException e) {
            assertTrue(e.getMessage().contains("Multiple instances"));
        }
    }
}
