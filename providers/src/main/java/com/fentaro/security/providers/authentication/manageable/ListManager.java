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
        // Names run "Cursor0", "Cursor1" and so on. The counter is never reset, so a name is not
        // reused while this manager lives.
        String s = (new StringBuilder()).append("Cursor").append(cursorIndex)
            .toString();
        cursorIndex++;
        currentLists.put(s, list);
        return s;
    }

    /**
     * Unknown or already unregistered names throw InvalidCursorException.
     */
    synchronized List getList(String s) throws InvalidCursorException
    {
        Utils.checkVal(s);
        if(!currentLists.containsKey(s))
            throw new InvalidCursorException((new StringBuilder())
                .append("Cursor \"").append(s).append("\" is not valid")
                .toString());
        else
            return (List) currentLists.get(s);
    }

    /**
     * Closes the list before removing it, so a caller still holding the list sees it as finished.
     */
    synchronized void unregisterList(String s) throws InvalidCursorException
    {
        getList(s).close();
        currentLists.remove(s);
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
