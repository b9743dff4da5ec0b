package zero.core.context.zones.support;

import java.io.File;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs.Config;

public class Util {

	/**
	 * A folder of the zone's own under the application root's .zero/private/zones, one per
	 * handler class, so "/user" kept by PersistentZoneHandler goes to
	 * .zero/private/zones/zero.core.context.zones.PersistentZoneHandler/user.
	 */
	public static File getZoneDir(String zone, String handlerClass) {
		if (zone.startsWith("/")) {
			zone = zone.substring(1);
		}
		String root = GlobalContext.zget(Config.root);
		return new File(root, ".zero/private/zones/" + handlerClass + "/" + zone);
	}
}
