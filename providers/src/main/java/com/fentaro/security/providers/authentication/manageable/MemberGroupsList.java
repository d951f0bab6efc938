/*
 * Presents an iterator of group name strings as a ListManager cursor, keeping the next name as
 * current.
 */
package com.fentaro.security.providers.authentication.manageable;

import java.util.Iterator;

class MemberGroupsList
    implements ListManager.List
{

    MemberGroupsList(Iterator iterator)
    {
        this.iterator = iterator;
        current = null;
        _advance();
    }

    public boolean haveCurrent()
    {
        return current != null;
    }

    public String getCurrentName()
    {
        checkNotDone();
        return current;
    }

    public void advance()
    {
        checkNotDone();
        _advance();
    }

    public void close()
    {
        current = null;
    }

    private void checkNotDone()
    {
        if(!haveCurrent())
            throw new IllegalStateException("List out of elements");
    }

    private void _advance()
    {
        // Elements are cast to String, so anything else throws ClassCastException; a null element
        // ends the list early because haveCurrent tests current against null.
        if(iterator.hasNext())
            current = (String) iterator.next();
        else
            current = null;
    }

    private Iterator iterator;

    private String current;
}
