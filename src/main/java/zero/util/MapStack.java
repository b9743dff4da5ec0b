package zero.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A stack of maps: a key is looked up from the newest map back to the oldest, and set in the
 * newest. ConfigLoader shares one stack of variables between every file it loads.
 */
public class MapStack<K, V>
{
    private List<Map<K, V>> _maps;


    public MapStack (int initialCapacity)
    {
        _maps = new ArrayList<Map<K, V>>(initialCapacity);
    }


    public void addLast (Map<K, V> map)
    {
        _maps.add(map);
    }


    public boolean containsKey (K key)
    {
        for (int i = _maps.size() - 1; i >= 0; i--)
        {
            if (_maps.get(i).containsKey(key))
                return true;
        }
        return false;
    }


    public V get (K key)
    {
        for (int i = _maps.size() - 1; i >= 0; i--)
        {
            Map<K, V> map = _maps.get(i);
            if (map.containsKey(key))
                return map.get(key);
        }
        return null;
    }


    public V put (K key, V value)
    {
        return _maps.get(_maps.size() - 1).put(key, value);
    }
}
