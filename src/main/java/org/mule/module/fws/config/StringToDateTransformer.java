/*
 * Converts a String to a java.util.Date, declaring String as the source type and Date as the
 * return type so the transformer can be matched to that conversion.
 */
package org.mule.module.fws.config;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Reads a date written as ISO 8601 UTC text, such as 2011-06-01T00:00:00Z.
 */
public class StringToDateTransformer extends AbstractTransformer {

    public StringToDateTransformer() {
        registerSourceType(DataTypeFactory.create(String.class));
        setReturnDataType(DataTypeFactory.create(Date.class));
    }

    @Override
    protected Object doTransform(Object src) throws TransformerException {
        try {
            // Instant.parse expects a full instant with a time, so date-only text throws
            // DateTimeParseException.
            return Date.from(Instant.parse((String) src));
        } catch (DateTimeParseException e) {
            // The rethrown TransformerException names the rejected text and the Date target, and
            // keeps the parse error as its cause.
            throw new TransformerException(CoreMessages.transformFailed((String) src, "Date"), e);
        }
    }
}
