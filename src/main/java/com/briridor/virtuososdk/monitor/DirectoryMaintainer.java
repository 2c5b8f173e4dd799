package com.briridor.virtuososdk.monitor;

import android.os.FileObserver;
import android.text.TextUtils;

import com.briridor.common.utility.DiskUtils;
import com.briridor.common.utility.Logger;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class DirectoryMaintainer
{
    private static int instanceCount = 0;
    private ConcurrentHashMap watchers;
    ReentrantLock monitorLock = new ReentrantLock();
    ReentrantLock observerLock = new ReentrantLock();
    
    private boolean ensureDirectoryExists(File path)
    {
        boolean dirExists = path.exists();
        if (!dirExists)
        {
            if (Logger.shouldLog(3))Logger.d("The path '%s' does not yet exist - creating", path.getAbsolutePath());
            // mkdirs can return false when the directory appeared concurrently, so existence is
            // checked again before treating it as a failure.
            boolean success = DiskUtils.mkdirs(path);
            if(!success && !path.exists())
            {
                dirExists = false;
            }
            else
            {
                dirExists = true;
            }

            if (!dirExists)
            {
                if (Logger.shouldLog(3))Logger.d("The path '%s' does not exist after creation - create failed", path.getAbsolutePath());
            }
        }
        
        return dirExists;
    }
    
    private static abstract class InstanceHolder
    {
        /**
         * Instance of the class will be lazily loaded.
         */
        public final static DirectoryMaintainer instance = new DirectoryMaintainer();
    }
    
    /**
     * We maintain a singleton to ensure the same hashmap is accessed
     */
    private DirectoryMaintainer()
    {
        instanceCount++;
        if (Logger.shouldLog(3))Logger.d("Instantiated %s times", instanceCount);
        watchers = new ConcurrentHashMap();
    }
    
    public static DirectoryMaintainer getInstance()
    {
        // The holder class is initialised on first call, so exactly one instance is created lazily
        // and thread-safely.
        return InstanceHolder.instance;
    }
    
    public boolean addandCreateDirectoryWithDependants(String path, String ... subpaths)
    {
        try
        {
            monitorLock.lock();
            // do we already have this monitor?
            if (isMonitored(path))
            {
                if (Logger.shouldLog(3))Logger.d("The path '%s' already monitored. return true", path);
                return true;
            }

            File testfile = new File(path);
            // An existing path that is not a directory returns false here; a missing main
            // directory is created below.
            if (testfile.exists() && !testfile.isDirectory())
            {
                if (Logger.shouldLog(3))Logger.d("The path '%s' is not for a directory. return false", path);
                return false;
            }

            // create it if it doesn't exist?
            if (!ensureDirectoryExists(testfile))
            {
                if (Logger.shouldLog(3)) Logger.d("Could not create main file path. return false");
                return false;
            }

            for (int idx = 0; idx < subpaths.length; idx++)
            {
                // Subpaths are created in order. The first failure returns false without starting
                // a monitor, and directories already created stay in place.
                if (!ensureDirectoryExists(new File(subpaths[idx])))
                {
                    if (Logger.shouldLog(3)) Logger.d("Could not create dependant path '%s'. returning false", subpaths[idx]);
                    return false;
                }
            }

            // The watcher constructor blocks in ensureWatching while monitorLock is held.
            startMonitor(path, subpaths);
        }
        finally
        {
            monitorLock.unlock();
        }
        return true;
    }

    public void cancelAllMonitors()
    {
        try
        {
            monitorLock.lock();
            Set s = watchers.keySet();
            Iterator i = s.iterator();
            while (i.hasNext())
            {
                String path = (String) i.next();
                // The key came from the map under monitorLock, so stopMonitor finds a watcher for
                // it.
                stopMonitor(path);
            }
            watchers.clear();
        }
        finally
        {
            monitorLock.unlock();
        }
    }
    
    public boolean isMonitored(String forPath)
    {
        try
        {
            // ReentrantLock lets addandCreateDirectoryWithDependants call this while already
            // holding the lock.
            monitorLock.lock();
            Set s = watchers.keySet();
            boolean ret = s.contains(forPath);
            return ret;
        }
        finally
        {
            monitorLock.unlock();
        }
    }
    
    private class DirectoryWatcher extends FileObserver
    {
        ConcurrentHashMap dependants = new ConcurrentHashMap();
        
        String path;
        AtomicBoolean watching = new AtomicBoolean(false);
        AtomicBoolean verified = new AtomicBoolean(false);
        AtomicInteger eventCount = new AtomicInteger(0);
        ReentrantLock lock = new ReentrantLock();
        String watcherId = "0";
        
        public DirectoryWatcher(String path, String... subpaths)
        {
            // The top-level watcher listens for DELETE and DELETE_SELF. DELETE events are only
            // logged by onEvent; dependants listen for DELETE_SELF alone.
            super(path, DELETE | DELETE_SELF);
            this.path = path;
            for (int idx = 0; idx < subpaths.length; idx++)
            {
                dependants.put(subpaths[idx], new DirectoryWatcher(idx, subpaths[idx]));
            }
            // Only the top-level constructor calls this, so construction returns once every
            // directory exists and is observed, or one can't be created. Dependants are started
            // through the parent's startWatching.
            ensureWatching();
        }
        
        private DirectoryWatcher(int id, String path, String... subpaths)
        {
            super(path, DELETE_SELF);
            this.path = path;
            // Dependant ids extend the parent's initial "0", so the second subpath gets "0_1".
            // Dependants are built without subpaths, so the tree is one level deep.
            watcherId += "_" + id;
            for (int idx = 0; idx < subpaths.length; idx++)
            {
                dependants.put(subpaths[idx], new DirectoryWatcher(idx, subpaths[idx]));
            }
        }
        
        void restart()
        {
            if (Logger.shouldLog(3)) Logger.d("+ %s with path: %s", watcherId, path);
            stopWatching();
            verify(watcherId);
            startWatching();
            if (Logger.shouldLog(3)) Logger.d("- %s with path: %s", watcherId, path);
        }
        
        void ensureWatching()
        {
            if (Logger.shouldLog(3)) Logger.d("+ %s with path: %s", watcherId, path);
            // if we have been told to restart then we want to restart if we are not verified, 
            // when we are verified we want to check if we are watching. if we are not we want to 
            // watch
            try
            {
                lock.lock();
                boolean continueVerifying = false;
                do
                {
                    // If the path vanishes between creation and the existence check in
                    // startWatching, verified drops and the whole stop, verify and start pass runs
                    // again. A path that can't be created leaves the watcher stopped.
                    restart();
                    continueVerifying = (!verified.get() && watching.get());
                } while(continueVerifying);
                
            }
            finally
            {
                lock.unlock();
            }
        }

        @Override
        public void onEvent(int event, String path)
        {
            if (Logger.shouldLog(3))Logger.d("%s Received event %s for %s", watcherId, event, path);
        
            // Only an event value exactly equal to DELETE_SELF rebuilds the directories and
            // restarts observation.
            if (event == DELETE_SELF)
            {
                if (Logger.shouldLog(3))Logger.d("%s Received a Self Deletion event for %s", watcherId, path);
                /*
                 * Once we've detected a self deletion we have to verify each 
                 * of the paths, and then restart watching
                 */

                ensureWatching();
            }         
        }
        
        @Override
        public void startWatching() // no-op if already watching or not verified
        {
            if (Logger.shouldLog(3)) Logger.d(" %s with path: %s", watcherId, path);
            if (watching.get())
            {
                if (Logger.shouldLog(3)) Logger.d("Already watching %s with path: %s will return NOOP.", watcherId, path);
                return;
            }
            if (!verified.get())
            {
                if (Logger.shouldLog(3)) Logger.d("Cannot watch - not verified %s with path: %s will return NOOP.", watcherId, path);
                return;
            }
            
            // The flag is set only after the platform observer starts. Dependants are then brought
            // up, and the existence check comes last so a path lost meanwhile clears verified.
            super.startWatching();
            watching.set(true);
            
            Enumeration e = dependants.elements();
            while (e.hasMoreElements())
            {
                DirectoryWatcher d = (DirectoryWatcher) e.nextElement();
                // if not being watched or not verified - we need to start to watch it again
                if ((!d.watching.get()) || (!d.verified.get()))
                {
                    d.ensureWatching();
                }
            }

            // now verify ourself and check we still exist!
            boolean verify = new File(path).exists();
            verified.set(verify);
        }
        
        @Override
        public void stopWatching() // we don't throw and just return if we are already not watching
        {
            if (!watching.get())
            {
                if (Logger.shouldLog(3)) Logger.d("Already not watching %s with path: %s will return NOOP.", watcherId, path);
                return;
            }

            if (Logger.shouldLog(3)) Logger.d("stopwatching %s with path: %s", watcherId, path);
            super.stopWatching();
            watching.set(false);
            
            Enumeration e = dependants.elements();
            while (e.hasMoreElements())
            {
                DirectoryWatcher d = (DirectoryWatcher) e.nextElement();
                // Stopping cascades to every dependant, each of which ignores the call if already
                // stopped.
                d.stopWatching();
            }
        }
        
        // returns true when all dependants verify and the path exists or could be created
        private boolean verify(String requester)
        {
            boolean verified = true;
            if (Logger.shouldLog(3)) Logger.d("Verification request from %s for %s with path: %s", TextUtils.isEmpty(requester) ? "null" : requester, watcherId, path);
            if (Logger.shouldLog(3)) Logger.d("Verifying dependants for: %s", watcherId);
            Enumeration e = dependants.elements();
            
            // Every dependant is verified even after one fails, so all missing directories get a
            // creation attempt.
            while ((e.hasMoreElements()) )
            {
                DirectoryWatcher d = (DirectoryWatcher) e.nextElement();
                if(!d.verify(watcherId))
                {
                    Logger.e("Verification of dependant %s with path:  %s  FAILED", d.watcherId, d.path);
                    verified = false;
                }
            }
                
            File f = new File(path);
            if (!f.exists())
            {
                if (Logger.shouldLog(3)) Logger.d("path for %s does not exist creating", watcherId);
                boolean created = DiskUtils.mkdirs(f);
                if (Logger.shouldLog(3)) Logger.d("main path creation returned: %s", created);
                if (!created)
                    verified = false;
            }
            // Children are verified before this path is checked or created, and the result is kept
            // in the flag that startWatching requires.
            this.verified.set(verified);
            return verified;
        }
    }
    
    
    private void startMonitor(String path, String... subpaths)
    {
        DirectoryWatcher observer = new DirectoryWatcher(path, subpaths);
        watchers.put(path, observer);
    }
    
    private void stopMonitor(String path)
    {
        DirectoryWatcher observer = (DirectoryWatcher)watchers.get(path);
        observer.stopWatching();
    }
}
