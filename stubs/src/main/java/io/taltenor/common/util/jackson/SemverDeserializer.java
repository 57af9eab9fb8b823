// Stand-in for the maker's common-util library (io.taltenor.common.util.jackson), which no registry serves.
package io.taltenor.common.util.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.io.IOException;

/**
 * Reads a {@link Semver} back from a JSON string.
 */
public class SemverDeserializer extends JsonDeserializer<Semver> {

    @Override
    public Semver deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String value = parser.getValueAsString();
        if (value == null) {
            return (Semver) context.handleUnexpectedToken(Semver.class, parser);
        }
        try {
            return new Semver(value, Semver.SemverType.NPM);
        } catch (SemverException e) {
            return (Semver) context.handleWeirdStringValue(Semver.class, value, e.getMessage());
        }
    }

}
