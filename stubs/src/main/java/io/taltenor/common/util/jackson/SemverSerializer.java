// Stand-in for the maker's common-util library (io.taltenor.common.util.jackson), which no registry serves.
package io.taltenor.common.util.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;

/**
 * Writes a {@link Semver} as its string value.
 */
public class SemverSerializer extends JsonSerializer<Semver> {

    @Override
    public void serialize(Semver value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeString(value.getValue());
    }

}
