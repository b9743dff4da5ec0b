package zero.core.context.zones;

import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;

/**
 * The per-thread zone holding the data of the event being handled; EventEngine activates and
 * deactivates it around each handler.
 */
public class EventZoneHandler extends ThreadLocalZoneHandlerImpl {

	public EventZoneHandler(String zone) {
		super(zone);
	}
}
