package zero.core.context.zones.support;

/**
 * Stands for a stored null in maps that cannot hold null values.
 */
public final class GCNullObject {

	public static final GCNullObject NULL_OBJECT = new GCNullObject();

	private GCNullObject() {
	}
}
