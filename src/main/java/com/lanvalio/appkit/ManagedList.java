/*
 * Wraps an ArrayList in Collections.synchronizedList so subclasses change it through protected
 * methods while any caller reads it. Mutators also lock the ManagedList object, so two mutators
 * never overlap; readers lock only the inner list.
 */
package com.lanvalio.appkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Thread safe List.
 */
abstract public class ManagedList<T> implements Iterable<T> {

    final protected List<T> mList = Collections.synchronizedList(new ArrayList<T>());

    protected synchronized void addAll(Collection<T> data) {
        mList.addAll(data);
    }

    protected synchronized boolean addAll(int i, Collection<T> data) {
        return mList.addAll(i, data);
    }

    protected synchronized boolean add(T item) {
        return mList.add(item);
    }

    protected synchronized void clear() {
        mList.clear();
    }

    protected synchronized boolean remove(T item) {
        return mList.remove(item);
    }

    protected synchronized T remove(int index) {
        return mList.remove(index);
    }

    protected synchronized T set(int index, T item) {
        return mList.set(index, item);
    }

    /**
     * @return Whether the list is empty.
     */
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public int indexOf(T item) {
        return mList.indexOf(item);
    }

    public T get(int index) {
        return mList.get(index);
    }

    public int size() {
        return mList.size();
    }

    public boolean contains(T item) {
        return mList.contains(item);
    }

    /**
     * The returned iterator is not locked; code iterating while other threads may change the list
     * must hold mList's lock, which the wrapper's own methods also take.
     */
    @Override
    public Iterator<T> iterator() {
        return mList.iterator();
    }

    @Override
    public String toString() {
        return mList.toString();
    }

}
