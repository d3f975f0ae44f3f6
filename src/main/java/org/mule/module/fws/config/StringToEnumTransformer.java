package org.mule.module.fws.config;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Reads an enum constant from its name, so that an attribute such as shipmentStatus="SHIPPED"
 * reaches the connector as the enum.
 */
public abstract class StringToEnumTransformer<E extends Enum<E>> extends AbstractTransformer {

    private final Class<E> enumType;

    protected StringToEnumTransformer(Class<E> enumType) {
        this.enumType = enumType;
        registerSourceType(DataTypeFactory.create(String.class));
        setReturnDataType(DataTypeFactory.create(enumType));
    }

    @Override
    protected Object doTransform(Object src) throws TransformerException {
        try {
            return Enum.valueOf(enumType, (String) src);
        } catch (IllegalArgumentException e) {
            throw new TransformerException(CoreMessages.transformFailed((String) src, enumType.getSimpleName()), e);
        }
    }
}
