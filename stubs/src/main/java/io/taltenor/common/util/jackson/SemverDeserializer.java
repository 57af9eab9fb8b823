// Stand-in for the maker's common-util library (io.taltenor.common.util.jackson), which no registry serves.
package io.taltenor.common.util.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;

/**
 * Reads a {@link Semver} back from a JSON string.
 */
public class SemverDeserializer extends JsonDeserializer<Semver> {

    @Override
    public Semver deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return new Semver(parser.getValueAsString(), Semver.SemverType.NPM);
    }

}
