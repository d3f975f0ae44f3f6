/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.transformer;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.transformer.DataType;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.types.DataTypeFactory;

/** A transformer from the registered source types (any, when none is registered) to its return type. */
public abstract class AbstractTransformer implements Transformer {

    private final List<DataType<?>> sourceTypes = new ArrayList<DataType<?>>();
    private DataType<?> returnType = DataTypeFactory.create(Object.class);

    protected void registerSourceType(DataType<?> dataType) {
        sourceTypes.add(dataType);
    }

    protected void setReturnDataType(DataType<?> dataType) {
        returnType = dataType;
    }

    public boolean isSourceDataTypeSupported(DataType<?> dataType) {
        return sourceTypes.isEmpty() || sourceTypes.stream().anyMatch(source -> source.getType().isAssignableFrom(dataType.getType()));
    }

    public DataType<?> getReturnDataType() {
        return returnType;
    }

    public Object transform(Object src) throws TransformerException {
        return doTransform(src);
    }

    protected abstract Object doTransform(Object src) throws TransformerException;
}
