/*
 * Maps cursor names to open ListManager.List objects so a caller can keep a cursor name and step
 * through a list across calls; a list stays reachable until unregisterList closes and drops it.
 */
package com.fentaro.security.providers.authentication.manageable;

import java.util.HashMap;

import weblogic.management.utils.InvalidCursorException;

/**
 * Holds open lists under the cursor names it generates. Every access to the map is synchronized.
 */
final class ListManager
{

    ListManager()
    {
        currentLists = new HashMap<String, List>();
        cursorIndex = 0;
    }

    synchronized String registerList(List list)
    {
        // Names follow the counter: the first list is Cursor0, the next Cursor1, and a name is not
        // reused after removal.
        String cursorName = "Cursor" + cursorIndex;
        cursorIndex++;
        currentLists.put(cursorName, list);
        return cursorName;
    }

    synchronized List getList(String cursorName) throws InvalidCursorException
    {
        Utils.checkVal(cursorName);
        if(!currentLists.containsKey(cursorName))
            throw new InvalidCursorException("Cursor \"" + cursorName + "\" is not valid");
        else
            return currentLists.get(cursorName);
    }

    synchronized void unregisterList(String cursorName) throws InvalidCursorException
    {
        // Closing goes through getList first, so an unknown name throws InvalidCursorException and
        // leaves the map unchanged.
        getList(cursorName).close();
        currentLists.remove(cursorName);
    }

    private HashMap<String, List> currentLists;

    private int cursorIndex;


    static interface List
    {

        public abstract boolean haveCurrent();

        public abstract String getCurrentName();

        public abstract void advance();

        public abstract void close();
    }
}
