package zero.core.context.zones;

/**
 * Turns the values of a persistent zone into bytes and back.
 */
public interface GCSerializer {

	/**
	 * @return the suffix of the stored files, without its dot, for example "json"
	 */
	public String getType();

	public byte[] serialize(Object value);

	public Object deserialize(byte[] bytes);
}
