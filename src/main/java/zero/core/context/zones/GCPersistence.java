package zero.core.context.zones;

import java.util.List;

public interface GCPersistence {
	
	/**
	 * Load a path.
	 * 
	 * @param path 
	 * @return byte array of loaded path, or null if nothing is stored at path
	 * @throws RuntimeException if load failed
	 */
	public byte[] load(String path);

	/**
	 * Store a path.
	 * 
	 * Stores bytes at path. If path already exists, bytes are replaced and 
	 * the replaced bytes are returned.
	 * @param path path to store
	 * @param bytes bytes to store
	 * @return the bytes previously stored at path, or null if nothing was
	 * stored there
	 */
	public byte[] store(String path, byte[] bytes) throws IllegalStateException;

	/**
	 * Return a list of keys for which values are stored starting at path.
	 * @param path
	 * @return
	 */
	public List<String> list(String path);

	/**
	 * delete bytes stored at path.
	 * @param path
	 */
	public void delete(String path);

	/**
	 * GCFileStore ignores duration and throws a RuntimeException if the lock file is not found.
	 */
	public boolean lock(String key,long duration);

	public boolean unlock(String key);

	/**
	 * delete all bytes under path.
	 * @param path
	 */
	public void clear(String path);
	
	/**
	 * Called at request end to drop locks and per-thread state still held.
	 */
	public void clearThreadData();
	
	public boolean isRemote();
	
	/**
	 * GCFileStore always returns 0.
	 */
	public long lastModified(String filepath);

}
