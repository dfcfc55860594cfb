/*
 * Keeps a two-way index between string keys and observers so that a listener hears when a key
 * gains its first observer and when it loses its last. addObserver writes both maps,
 * removeObserver walks the observer's own key list to drop it from each of those keys, and
 * getObservers hands back the live list for a key. A listener must be set before either mutating
 * call, because both invoke it directly.
 */
package com.quavador.dui.dds.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * 监听器的注册机制
 *
 */
public class ObserverRegistry<E> {
    private HashMap<String, ArrayList<E>> observersByKey = new HashMap<String, ArrayList<E>>();
    /**
     * Reverse index from observer to the keys it watches, which lets removeObserver find every
     * list holding that observer; the observer side is held weakly.
     */
    private WeakHashMap<E, ArrayList<String>> keysByObserver = new WeakHashMap<E, ArrayList<String>>();
    ObserverListener listener;

    public void setListener(ObserverListener newListener) {
        this.listener = newListener;
    }

    /**
     * 监听某个key，注册的时候需要传入observer
     */
    public void addObserver(String key, E observer) {
        ArrayList<E> observers = observersByKey.get(key);
        // An empty list left behind by removeObserver also counts as having no observers, so
        // adding to that key again fires onFirstObserverAttached again.
        if ((observers == null) || (observers.size() == 0)) {
            observers = observers != null ? observers : new ArrayList<E>();
            // 监听器为0->1
            listener.onFirstObserverAttached(key);
        } else if ((observers != null) && observers.contains(observer)) {//已经注册则return掉
            return;
        }
        observers.add(observer);
        observersByKey.put(key, observers);

        // An observer gets one key list, created on its first registration, and each key appears
        // in it once.
        ArrayList<String> keys = keysByObserver.get(observer);
        if (keys == null) {
            keys = new ArrayList<String>();
            keys.add(key);
            keysByObserver.put(observer, keys);
        } else {
            if (!keys.contains(key))
                keys.add(key);
        }

    }

    /***
     * 逆注册
     */
    public void removeObserver(E observer) {
        ArrayList<String> keys = keysByObserver.get(observer);
        if (keys != null) {
            for (String key : keys) {
                ArrayList<E> observers = observersByKey.get(key);
                if (observers != null) {
                    observers.remove(observer);
                    // An emptied list stays in observersByKey instead of being removed, and
                    // getObservers then returns it empty rather than null.
                    if (observers.isEmpty()) {// 监听器1->0
                        listener.onNoObserverAttached(key);
                    }
                }
            }
        }
        keysByObserver.remove(observer);
    }

    public ArrayList<E> getObservers(String key) {
        return observersByKey.get(key);
    }

    public interface ObserverListener {

        /**
         * 第一个监听器注册
         */
        void onFirstObserverAttached(String key);

        /***
         *  没有任何监听器注册
         */
        void onNoObserverAttached(String key);
    }

}
