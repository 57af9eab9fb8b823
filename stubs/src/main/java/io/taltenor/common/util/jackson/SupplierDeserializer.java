// Stand-in for the maker's common-util library (io.taltenor.common.util.jackson), which no registry serves.
package io.taltenor.common.util.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Reads a JSON value into a {@link Supplier} that returns it.
 */
@SuppressWarnings("rawtypes")
public class SupplierDeserializer extends JsonDeserializer<Supplier> {

    @Override
    public Supplier deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        Object value = parser.readValueAs(Object.class);
        return () -> value;
    }

}
