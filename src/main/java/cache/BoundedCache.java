package cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of at most {@code capacity} entries; past it, the least recently used entry is dropped.
 */
public class BoundedCache<K, V>
{
	private final Map<K, V>	entries;

	public BoundedCache(final int capacity)
	{
		// Access order makes the eldest entry the least recently used one.
		this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
			{
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key)
	{
		return this.entries.get(key);
	}

	public synchronized void put(K key, V value)
	{
		this.entries.put(key, value);
	}
}
