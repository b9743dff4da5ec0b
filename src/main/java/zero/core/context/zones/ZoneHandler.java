package zero.core.context.zones;

import java.util.List;
import java.util.Map;

/**
 * Stores the top-level values of one zone by path; "" is the zone root.
 */
public interface ZoneHandler
{
    /**
     * The operation that caused an unavailable zone to be activated.
     */
    public enum Operation { PUT }

    /**
     * Whether deactivate hands back the zone's data.
     */
    public enum DataSettlement { RETURN, NO_RETURN }

    public String getName ();

    public boolean isAvailable ();

    public void autoActivate (Operation operation);

    public void activate ();

    public void activate (Map<String, Object> map);

    public void deactivate ();

    public Map<String, Object> deactivate (DataSettlement request);

    /**
     * @return the value stored at path, or Context.NO_VALUE when nothing is stored there
     */
    public <T> T get (String path);

    public <T, V> T put (String path, V value);

    /**
     * @return the full URIs of the keys at and under path
     */
    public List<String> list (String path);

    public void delete (String path);
}
