/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.transformer.types;

import org.mule.api.transformer.DataType;

public class DataTypeFactory {

    public static <T> DataType<T> create(Class<T> type) {
        return () -> type;
    }
}
