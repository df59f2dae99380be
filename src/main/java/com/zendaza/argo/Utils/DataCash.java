/*
 * A process-wide singleton cache with three separate maps, keyed by the value's runtime class, by
 * a string, or by a DataCashKeys constant. The key spaces never overlap, so a value stored by
 * class cannot be fetched by string. Each map is created lazily by the first put or get, and
 * removeAllData drops all three so later calls recreate them empty. Every instance method is
 * synchronized on the single instance, and getInstance uses double-checked locking on the volatile
 * field.
 */
package com.zendaza.argo.Utils;

import com.zendaza.argo.Others.DataCashKeys;

import java.util.HashMap;

public class DataCash {

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile DataCash instance;
    private HashMap<Class<?>, Object> classMap;
    private HashMap<String, Object> stringMap;
    private HashMap<DataCashKeys, Object> dataCashKeyMap;

    public static DataCash getInstance() {
        if (instance == null) {
            synchronized (DataCash.class) {
                if (instance == null) {
                    instance = new DataCash();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> void put(T data) {
        if (classMap == null) {
            classMap = new HashMap<>();
        }

        // The key is the runtime class, not T: putting an ArrayList stores it under
        // ArrayList.class, so get(List.class) returns null. A null data value fails here on
        // getClass.
        classMap.put(data.getClass(), data);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> void put(String key, T data) {
        if (stringMap == null) {
            stringMap = new HashMap<>();
        }
        stringMap.put(key, data);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> void put(DataCashKeys key, T data) {
        if (dataCashKeyMap == null) {
            dataCashKeyMap = new HashMap<>();
        }
        dataCashKeyMap.put(key, data);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Class classInfo) {
        if (classMap == null) {
            classMap = new HashMap<>();
        }
        return (T) classMap.get(classInfo);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        if (stringMap == null) {
            stringMap = new HashMap<>();
        }
        return (T) stringMap.get(key);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(DataCashKeys key) {
        if (dataCashKeyMap == null) {
            dataCashKeyMap = new HashMap<>();
        }
        return (T) dataCashKeyMap.get(key);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getAndRemove(Class classInfo) {
        if (classMap == null) {
            classMap = new HashMap<>();
            return null;
        }

        Object data = classMap.get(classInfo);
        if (data != null) {
            classMap.remove(classInfo);
        }

        return (T) data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getAndRemove(String key) {
        if (stringMap == null) {
            stringMap = new HashMap<>();
            return null;
        }

        Object data = stringMap.get(key);
        if (data != null) {
            stringMap.remove(key);
        }
        return (T) data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getAndRemove(DataCashKeys key) {
        if (dataCashKeyMap == null) {
            dataCashKeyMap = new HashMap<>();
            return null;
        }

        Object data = dataCashKeyMap.get(key);
        if (data != null) {
            dataCashKeyMap.remove(key);
        }
        return (T) data;
    }

    @SuppressWarnings("unchecked")
    public synchronized void remove(Class classInfo) {
        if (classMap == null) return;

        if (classMap.containsKey(classInfo)) {
            classMap.remove(classInfo);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void remove(String key) {
        if (stringMap == null) return;

        if (stringMap.containsKey(key)) {
            stringMap.remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void remove(DataCashKeys key) {
        if (dataCashKeyMap == null) return;

        if (dataCashKeyMap.containsKey(key)) {
            dataCashKeyMap.remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void removeAllData() {
        stringMap = null;
        classMap = null;
        dataCashKeyMap = null;
    }

    /**
     * Unlike get, tells a key stored with a null value apart from an absent key.
     */
    public synchronized boolean isDataInserted(Class classInfo) {
        if (classMap == null) return false;

        return classMap.containsKey(classInfo);
    }

    public synchronized boolean isDataInserted(String key) {
        if (stringMap == null) return false;

        return stringMap.containsKey(key);
    }

    public synchronized boolean isDataInserted(DataCashKeys key) {
        if (dataCashKeyMap == null) return false;

        return dataCashKeyMap.containsKey(key);
    }
}
