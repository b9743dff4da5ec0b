/*
 * Stores each key's bytes as one file under a zone directory, with one store-wide lock file
 * guarding every read, write, delete and clear. The constructor cleans up per-file .v/.lck files
 * of the older layout, rewrites the version file and makes sure the lock file exists. Each thread
 * gets its own MPFileLock, kept in a ThreadData table under STORELOCK, and a set of keys locked
 * through lock(key). The store lock is released when the last such key is unlocked, or by
 * clearThreadData at request end. load, store, delete and clear release the lock in finally only
 * when their own lock() call returned true.
 */
package zero.core.context.zones;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.MPFileLock;

/**
 * persistence using the local file system
 * 
 *
 */
public class GCFileStore implements GCPersistence {
	
	public static final String CLASS_NAME = GCFileStore.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME,"zero.kernel.messages");

	/**
	 * Single lock file in the zone directory; every per-thread MPFileLock is built on it, and
	 * clear and listd skip it.
	 */
	protected File storeLockFile;
	public static final String storeLockFileName = "#.lck";
	protected File vFile;
	public static final String vFileName = "store.v";

	protected File zoneStore;
	protected String fileSuffix = ".json";
	protected String zonePrefix = "";
	/**
	 * Shared by every MPFileLock this store creates, so threads in this process coordinate through
	 * one object.
	 */
	protected final Object storeLockObject = new Object();
	/**
	 * Per-thread table holding the STORELOCK entry and the KEYS set; the name "locks"+zonePrefix
	 * keeps stores of different zones apart.
	 */
	protected ThreadData<Object> lockTable;
	protected long waitMax;
	protected int versionMajor = 1;
	protected int versionMinor = 1;
	
	// suffixes of the per-file version and lock files of the older store layout
	protected String oldVerSuffix=null;
	protected String oldLckSuffix=null;
	
	static final String KEY_STORELOCK = "STORELOCK";
	static final String KEY_KEYS = "KEYS";

	public GCFileStore(File zonestore,String zoneprefix,String filesuffix)
	{
		zonePrefix=zoneprefix;
		zoneStore = zonestore;
		fileSuffix = filesuffix;
		oldVerSuffix = fileSuffix+".v";
		oldLckSuffix = fileSuffix+".lck";
		lockTable = new ThreadData<Object>("locks"+zonePrefix);
		storeLockFile = new File(zoneStore,storeLockFileName);

		vFile = new File(zoneStore,vFileName);
		// A lock file with no version file marks a directory from the older layout, so the old
		// per-file lock and version files are removed first.
		if (storeLockFile.exists() && !vFile.exists())
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger,Level.FINE,CLASS_NAME,"<init>",storeLockFile+" exists but "+vFile+" does not. Migration?");
			}
			migrate();
		}

		// The version file is rewritten on every construction, whatever it held before; a write
		// failure is only logged.
		Properties props = new Properties();
		props.setProperty("major",Integer.toString(versionMajor));
		props.setProperty("minor",Integer.toString(versionMinor));

		FileOutputStream fw = null;
		try
		{
			fw = new FileOutputStream(vFile);
			props.store(fw,zonePrefix+" "+getClass().getCanonicalName());
		}
		catch (IOException ioe)
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger,Level.FINE,CLASS_NAME,"<init>",vFile+" could not be Created.",ioe);
			}
		}
		finally
		{
			closeOS(fw);
		}

		// The configured wait is multiplied by 1000, so a setting of 5 gives a waitMax of 5000.
		waitMax =  ((Long)GlobalContext.zget("/config/maxLockWait")) * 1000;
		try
		{
			// createNewFile leaves an existing lock file untouched; only an IOException stops
			// construction.
			storeLockFile.createNewFile();
		}
		catch (IOException e)
		{
			throw new RuntimeException("unable to create "+storeLockFile,e);
		}
	}

	protected void migrate()
	{
		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger,Level.FINE,CLASS_NAME,"migrate","Cleanup "+zoneStore+" of "+oldVerSuffix+" and "+oldLckSuffix+" files");
		}

		// Walks the whole zone tree, deleting only names ending in the old suffixes, e.g.
		// "x.json.v" and "x.json.lck" when fileSuffix is ".json".
		delRecursive(zoneStore, new FileFilter()
		{
			public boolean accept(File f)
			{
				return f.getName().endsWith(oldLckSuffix) || f.getName().endsWith(oldVerSuffix);
			}
		});
	}

	/**
	 * Deletes files accepted by the filter and recurses into subdirectories. A plain file that is
	 * kept makes this return false, so the caller leaves dir in place. A dir that does not exist
	 * is left alone and gives false.
	 */
	protected boolean delRecursive(File dir,FileFilter filter)
	{
		boolean empty = true;
		File[] files = dir.listFiles();
		if (files == null)
		{
			return false;
		}
		for (File f:files)
		{
			if (f.isDirectory())
			{
				// A subdirectory is deleted only when everything inside it was deleted. One that
				// keeps files does not clear the empty flag, but File.delete fails on a non-empty
				// directory anyway.
				if (delRecursive(f,filter))
				{
					f.delete();
				}
			}
			else if (filter.accept(f))
			{
				f.delete();
			}
			else
			{
				empty = false;
			}
		}
		return empty;
	}

	public boolean lock(String key,long duration)
	{
		// The store lock taken here stays held after return; it is released by unlock once this
		// thread's key set is empty, or by clearThreadData.
		MPFileLock lock = getStoreLock(true);
		try {
			// duration is not used; the lock waits up to waitMax
			lock.lock();
			addKey(key);
			return true;
		} catch (FileNotFoundException e) {
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger,Level.FINE,CLASS_NAME,"load","Could not lock "+key,e);
			} 
			// Drops this thread's lock object so the next call builds a fresh one.
			lockTable.remove(KEY_STORELOCK);
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected boolean addKey(String key)
	{
		Set<String> keys = (Set<String>)lockTable.get(KEY_KEYS);
		if (keys == null)
		{
			// The KEYS set is created lazily per thread; adding a key twice leaves one entry, so
			// one unlock removes it.
			keys = new HashSet<String>(3);
			lockTable.put(KEY_KEYS, keys);
		}
		return keys.add(key);
	}

	public boolean unlock(String key) throws IllegalStateException
	{
		// null means this thread never locked the key, giving false; true means the key set is now
		// empty, so the store lock itself is released.
		Boolean empty = removeKey(key);
		if (empty != null)
		{
			if (empty)
			{
				return getStoreLock(true).unlock(false);
			}
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	protected Boolean removeKey(String key)
	{
		Boolean empty = null;
		Set<String> keys = (Set<String>)lockTable.get(KEY_KEYS);
		if (keys != null && keys.remove(key))
		{
			empty = keys.isEmpty();
		}
		return empty;
	}

	public void clear(String root)
	{
		File delDir = zoneStore;
		// null, "" and "/" all mean the whole zone directory; any other root such as "a/b" clears
		// zoneStore/a/b.
		if (root != null && !root.equals("") && !root.equals("/"))
		{
			delDir = new File(zoneStore,root);
		}

		MPFileLock lock = getStoreLock(true);
		clear(delDir,lock);
	}

	protected void clear(File delDir,MPFileLock lock)
	{
		boolean newLock = false;
		try {
			try
			{
				newLock = lock.lock();
			} catch (FileNotFoundException e) {
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger,Level.FINE,CLASS_NAME,"clear","Could not lock "+delDir,e);
				} 
				throw new RuntimeException("Error while locking session: "+delDir,e);
			}

			if (delRecursive(delDir, new FileFilter()
			{
				public boolean accept(File f)
				{
					// Keeps the version and lock files, so at the top level delRecursive returns
					// false and zoneStore itself is never deleted.
					return !f.equals(vFile)&&!f.equals(storeLockFile);
				}
			}))
			{
				delDir.delete();
			}
			
		}
		finally
		{
			if (newLock && lock.isValid())
			{
				lock.unlock(false);
			}
		}
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.GCPersistence#clearThreadData()
	 */
	public void clearThreadData()
	{
		MPFileLock lock = getStoreLock(false);
		if (lock != null && lock.isValid())
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger,Level.FINE,CLASS_NAME,"clearThreadData",lock+" Lock was left over");
			}
			lock.unlock(false);
		}
		// Clears only this thread's local map; a map kept in the request zone by ThreadData is not
		// touched here.
		lockTable.clear();
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.GCPersistence#delete(java.lang.String)
	 */
	public void delete(String key)
	{
		File f = new File(zoneStore,key+fileSuffix);
		if (f.exists() == false)
		{
			// A missing file returns before taking the lock.
			return;
		}
		
		MPFileLock lock = getStoreLock(true);
		delete(f,lock);
	}
	
	protected void delete(File f,MPFileLock lock)
	{
		boolean newLock = false;
		try {
			try
			{
				newLock = lock.lock();
			} catch (FileNotFoundException e) {
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger,Level.FINE,CLASS_NAME,"delete","Could not lock "+f,e);
				} 
				throw new RuntimeException(e);
			}
			File d = f.getParentFile();
			f.delete();
			boolean isDone = false;
			// Removes parent directories left empty, up to but not including zoneStore. For key
			// "a/b/c", zoneStore/a/b/c.json is deleted, then b if empty, then a if empty.
			while (!d.equals(zoneStore) && ! isDone)
			{
				if (d.listFiles().length == 0)
				{
					d.delete();
					d = d.getParentFile();
				} 
				else
				{
					isDone = true;
				}
			}
		}
		finally
		{
			if (newLock && lock.isValid())
			{
				lock.unlock(false);
			}
		}
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.GCPersistence#isRemote()
	 */
	public boolean isRemote()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.GCPersistence#lastModified(java.lang.String)
	 */
	public long lastModified(String key) 
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.GCPersistence#list(java.lang.String)
	 */
	public List<String> list(String path)
	{
		File listRoot = new File(zoneStore,path);
		return list(listRoot,path);
	}

	protected List<String> list(File listRoot,String path)
	{
		List<String> keys = new ArrayList<String>();
		// For path "a" this checks zoneStore/a.json, the value stored at the path itself, before
		// listing keys below it in zoneStore/a.
		File current = new File(listRoot.getParentFile(),listRoot.getName()+fileSuffix);
		if (current.exists())
		{
			keys.add(zonePrefix+'/'+path);
		}
		listd(listRoot,path,keys);
		return keys; 
	}

	protected void listd(File d,String path,List<String> list)
	{
		File[] files = d.listFiles();
		if (files == null)
		{
			return;
		}
		// With zonePrefix "/user" and path "a", file a/b.json yields "/user/a/b"; with path "" the
		// prefix is empty and x.json yields "/user/x".
		String prefix = "".equals(path)?"":path+'/';
		for (File f:files)
		{
			if (f.isDirectory())
			{
				listd(f,prefix+f.getName(),list);
			}
			else if (f.getName().endsWith(fileSuffix))
			{
				int end = f.getName().length()-fileSuffix.length();
				list.add(zonePrefix+'/'+prefix+f.getName().substring(0, end));
			}
		}
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.GCPersistence#load(java.lang.String)
	 */
	public byte[] load(String key)
	{
		MPFileLock lock = getStoreLock(true);
		
		byte[] value  = null;
		boolean newLock = false;

		try {
			try
			{
				newLock = lock.lock();
			} catch (FileNotFoundException e) {
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger,Level.FINE,CLASS_NAME,"load","Could not lock "+key,e);
				} 
				throw new RuntimeException(e);
			}

			value = read(key);
			
		}
		finally
		{
			if (newLock && lock.isValid())
			{
				lock.unlock(false);
			}
		}

		return value;
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.GCPersistence#store(java.lang.String, byte[])
	 */
	public byte[] store(String key, byte[] value) throws IllegalStateException
	{
		MPFileLock lock = getStoreLock(true);
		byte[] previousValue = null;
		
		boolean newLock = false;
		try {
			try
			{
				newLock = lock.lock();
			} catch (FileNotFoundException e) {
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger,Level.FINE,CLASS_NAME,"store","Could not lock "+key,e);
				} 
				throw new RuntimeException(e);
			}

			// Reading and writing under the same lock means the returned bytes are the ones this
			// write replaced.
			previousValue = read(key);
			write(key, value);
		}
		finally
		{
			if (newLock && lock.isValid())
			{
				lock.unlock(false);
			}
		}
		return previousValue;
	}


	protected byte[] read(String key)
	{
		byte[] value = null;
		File f = getKeyFile(key);
		if (f.exists())
		{
			FileInputStream fis = null;
			try
			{
				// If the file vanishes between exists() and opening, value stays null and the key
				// reads as absent; other I/O errors are thrown.
				fis = new FileInputStream(f);
				// The array is sized from the file length, so a file of 2 GB or more does not fit
				// in an int.
				value = new byte[(int)f.length()];
				fis.read(value);
			}
			catch (FileNotFoundException fnfe)
			{
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger,Level.FINE,CLASS_NAME,"read","Could not find key = "+key,fnfe);
				} 
			}
			catch (IOException ioe)
			{
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger,Level.FINE,CLASS_NAME,"read","Could not read value for "+key,ioe);
				} 
				throw new RuntimeException("Unable to read from "+f,ioe);
			}
			finally
			{
				closeIS(fis);
			}
		}
		else
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger,Level.FINE,CLASS_NAME,"read",key+" not found");
			} 
		}
		return value;
	}
	
	protected void write(String key, byte[] value)
	{
		File f = getKeyFile(key);
		FileOutputStream fos = null;
		try
		{
			// Keys with slashes map to subdirectories, which are created on first write; the file
			// is overwritten from the start.
			if (f.getParentFile().exists() == false)
			{
				f.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(f);
			fos.write(value);
		}
		catch (IOException ioe)
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger,Level.FINE,CLASS_NAME,"write","Could not write value for "+key,ioe);
			} 
			throw new RuntimeException("Unable to write to "+f,ioe);
		}
		finally
		{
			closeOS(fos);
		}
	}

	protected MPFileLock getStoreLock(boolean create) 
	{
		// Returns this thread's existing lock, or with create=false null when there is none.
		MPFileLock lock = (MPFileLock)lockTable.get(KEY_STORELOCK);
		if (lock == null && create)
		{
			lock = new MPFileLock(storeLockFile,storeLockObject,waitMax);
			lockTable.put(KEY_STORELOCK, lock);
			if (logger.isLoggable(Level.FINEST))
			{
				LogHelper.log(logger,Level.FINE,CLASS_NAME,"getStoreLock","STORELOCK created "+lock);
			} 
		}
		else if (logger.isLoggable(Level.FINEST))
		{
			LogHelper.log(logger,Level.FINE,CLASS_NAME,"getStoreLock","STORELOCK fetched "+lock);
		} 
		return lock;
	}

	protected File getKeyFile(String key)
	{
		// Key "a/b" maps to zoneStore/a/b plus fileSuffix, e.g. a/b.json.
		return new File(zoneStore,key+fileSuffix);
	}
	
	private void closeOS(OutputStream os)
	{
		if (os != null)
		{
			try {
				os.close();
			} catch (IOException e) {
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger,Level.FINE,CLASS_NAME,"closeOS","Could not close "+os,e);
				} 
			}
		}
	}
	private void closeIS(InputStream is)
	{
		if (is != null)
		{
			try {
				is.close();
			} catch (IOException e) {
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger,Level.FINE,CLASS_NAME,"closeIS","Could not close "+is,e);
				} 
			}
		}
	}
}
