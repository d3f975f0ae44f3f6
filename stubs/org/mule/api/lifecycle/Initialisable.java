/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api.lifecycle;

public interface Initialisable {

    void initialise() throws InitialisationException;
}
