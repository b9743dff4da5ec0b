package zero.core.context.uri;

/**
 * Parses "/zone/path#valuePath". "/" gives zone "" and path "", "/config" gives zone "config" and
 * path "", "/config/a/b#x/y" gives zone "config", path "a/b" and value path "x/y". Without a '#'
 * the value path is null.
 */
public class URIParser
{
	public static ParsedURI parse(String uri)
	{
		String valuePath = null;
		String zoneAndPath = uri;
		int hash = uri.indexOf('#');
		if (hash != -1)
		{
			valuePath = uri.substring(hash + 1);
			zoneAndPath = uri.substring(0, hash);
		}
		if (zoneAndPath.startsWith("/"))
		{
			zoneAndPath = zoneAndPath.substring(1);
		}
		String zone = zoneAndPath;
		String path = "";
		int slash = zoneAndPath.indexOf('/');
		if (slash != -1)
		{
			zone = zoneAndPath.substring(0, slash);
			path = zoneAndPath.substring(slash + 1);
		}
		return new ParsedURI(uri, zone, path, valuePath);
	}
}
