package zero.core.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A lock shared by threads and processes. Instances that share one lock object exclude each other
 * within this process; an OS lock on the lock file excludes other processes. Each instance is
 * used by one thread at a time.
 */
public class MPFileLock
{
    private static final long RETRY_MILLIS = 20;

    /**
     * The instance that holds the lock, for each lock object.
     */
    private static final Map<Object, MPFileLock> _holders = Collections.synchronizedMap(new WeakHashMap<Object, MPFileLock>());

    private File _lockFile;
    private Object _lockObject;
    private long _waitMax;
    private RandomAccessFile _file = null;
    private FileLock _fileLock = null;


    public MPFileLock (File lockFile, Object lockObject, long waitMaxMillis)
    {
        _lockFile = lockFile;
        _lockObject = lockObject;
        _waitMax = waitMaxMillis;
    }


    /**
     * Waits up to waitMax for the other holders to let go.
     * @return true when this call took the lock, false when this instance already held it
     * @throws FileNotFoundException when the lock file cannot be opened
     * @throws IllegalStateException when the lock is not free in time
     */
    public boolean lock () throws FileNotFoundException
    {
        if (isValid())
            return false;

        long deadline = System.currentTimeMillis() + _waitMax;
        synchronized (_lockObject)
        {
            while (_holders.get(_lockObject) != null)
            {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0)
                    throw new IllegalStateException("Timed out waiting for " + _lockFile);
                try
                {
                    _lockObject.wait(wait);
                }
                catch (InterruptedException x)
                {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for " + _lockFile, x);
                }
            }
            _holders.put(_lockObject, this);
        }

        try
        {
            _file = new RandomAccessFile(_lockFile, "rw");
            while ((_fileLock = tryLock()) == null)
            {
                if (System.currentTimeMillis() >= deadline)
                    throw new IllegalStateException("Timed out waiting for " + _lockFile);
                Thread.sleep(RETRY_MILLIS);
            }
            return true;
        }
        catch (InterruptedException x)
        {
            Thread.currentThread().interrupt();
            release();
            throw new IllegalStateException("Interrupted while waiting for " + _lockFile, x);
        }
        catch (RuntimeException | FileNotFoundException x)
        {
            release();
            throw x;
        }
    }


    /**
     * Another store of this process on the same file is told apart from another process by the
     * OverlappingFileLockException; both are waited for.
     */
    private FileLock tryLock ()
    {
        try
        {
            return _file.getChannel().tryLock();
        }
        catch (OverlappingFileLockException x)
        {
            return null;
        }
        catch (IOException x)
        {
            throw new IllegalStateException("Unable to lock " + _lockFile, x);
        }
    }


    /**
     * @param deleteLockFile whether the lock file is deleted once it is released
     * @return true when this instance held the lock
     */
    public boolean unlock (boolean deleteLockFile)
    {
        if (!isValid())
            return false;
        release();
        if (deleteLockFile)
            _lockFile.delete();
        return true;
    }


    /**
     * @return true while this instance holds the lock
     */
    public boolean isValid ()
    {
        return _holders.get(_lockObject) == this;
    }


    private void release ()
    {
        try
        {
            if (_fileLock != null)
                _fileLock.release();
            if (_file != null)
                _file.close();
        }
        catch (IOException x)
        {
            // closing the file releases the OS lock in any case
        }
        _fileLock = null;
        _file = null;
        synchronized (_lockObject)
        {
            _holders.remove(_lockObject);
            _lockObject.notifyAll();
        }
    }
}
