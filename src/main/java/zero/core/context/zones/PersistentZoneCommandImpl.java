package zero.core.context.zones;

import zero.core.context.types.commands.DefaultZoneCommandImpl;

/**
 * The root command of a persistent zone; it is kept in memory and never written to the store.
 */
public class PersistentZoneCommandImpl extends DefaultZoneCommandImpl {

	public PersistentZoneCommandImpl(PersistentZoneHandler handler) {
		super(handler);
	}
}
