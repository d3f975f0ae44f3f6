/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api.context;

import org.mule.api.MuleContext;

public interface MuleContextAware {

    void setMuleContext(MuleContext context);
}
