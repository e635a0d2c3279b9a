/*
 * Jackson serializer and deserializer that store a Boolean as the JSON string "1" or "0".
 */
package it.quariza.treenewsstand.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class JSONUtils {


    public static class BoolToStringZeroOneDeserializer extends JsonDeserializer<Boolean> {

        /**
         * Jackson uses these two methods for JSON null and empty values, so both become false
         * instead of null.
         */
        @Override
        public Boolean getEmptyValue() {
            return false;
        }

        @Override
        public Boolean getNullValue() {
            return false;
        }

        @Override
        public Boolean deserialize(JsonParser p, DeserializationContext context)
                throws IOException, JsonProcessingException {
            ObjectCodec oc = p.getCodec();
            // The token is read as a String, and only an exact "1" yields true; "0", "true", "yes"
            // or any other text gives false.
            String strVal = oc.readValue(p, String.class);
            Boolean boolVal = false;
            if (strVal != null) {
                boolVal = strVal.equals("1");
            }
            return boolVal;
        }

    }

    public static class BoolToStringZeroOneSerializer extends JsonSerializer<Boolean> {

        @Override
        public void serialize(Boolean val,
                              JsonGenerator jgen, SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // Writes a quoted string rather than a number, so true becomes "1" and false becomes
            // "0", the form the deserializer above reads back.
            jgen.writeObject(val ? "1" : "0");
        }

    }

}
