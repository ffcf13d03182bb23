package com.pelravex.system.store;

import java.util.List;

/**
 * This interface describes a generic example of a persistent storage. In this interface classes that represent
 * singular persisted entries are defined using the generic placeholder &lt;T&gt;. This allows us to define more
 * specific storage instances using an interface that generalizes and describes the storage itself.
 */
public interface PersistentStorage<T> {

    /**
     * Reads the data from the storage and returns them in an unmodifiable list.
     * 
     * @param sync <code>true</code> to force the storage to read data from the source, <code>false</code> to allow a
     *             cache/buffer to be returned instead.
     * @return the unmodifiable list of data items.
     * @throws StorageException if the read fails.
     */
    List<T> load(boolean sync) throws StorageException;

    /**
     * Saves the data to the storage.
     * 
     * @param object the object to save.
     * @throws StorageException if the save fails.
     */
    void save(T object) throws StorageException;

    /**
     * Removes the data from the storage.
     * 
     * @param object the object to remove.
     * @throws StorageException if the remove fails.
     */
    void remove(T object) throws StorageException;
}
