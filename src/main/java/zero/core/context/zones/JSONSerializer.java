package zero.core.context.zones;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stores values as JSON. Integers come back as Long and decimals as Double, as config numbers
 * do; objects come back as Maps and arrays as Lists.
 */
public class JSONSerializer implements GCSerializer {

	private static final ObjectMapper mapper = new ObjectMapper()
			.enable(DeserializationFeature.USE_LONG_FOR_INTS);

	public String getType() {
		return "json";
	}

	public byte[] serialize(Object value) {
		try {
			return mapper.writeValueAsBytes(value);
		} catch (IOException e) {
			throw new RuntimeException("Unable to serialize " + value, e);
		}
	}

	public Object deserialize(byte[] bytes) {
		try {
			return mapper.readValue(bytes, Object.class);
		} catch (IOException e) {
			throw new RuntimeException("Unable to deserialize " + new String(bytes), e);
		}
	}
}
