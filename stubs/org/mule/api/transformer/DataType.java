/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api.transformer;

public interface DataType<T> {

    Class<T> getType();
}
