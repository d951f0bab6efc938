/*
 * Walks an iterator of Group objects as a ListManager cursor, holding the element ahead as current
 * so haveCurrent can be asked before anything is read.
 */
package com.fentaro.security.providers.authentication.manageable;

import java.util.Iterator;

public class GroupList
    implements ListManager.List
{    

    public GroupList(Iterator iterator)
    {
        this.iterator = iterator;
        // Primes current with the first element, so an empty iterator gives a list that starts out
        // done.
        _advance();
    }

    public boolean haveCurrent()
    {
        return current != null;
    }

    public Group getCurrentGroup()
    {
        checkNotDone();
        return current;
    }

    public String getCurrentName()
    {
        checkNotDone();
        return current.getName();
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
            throw new IllegalStateException("User list out of elements");
    }

    private void _advance()
    {
        if(iterator.hasNext())
        {
        	Object next = iterator.next();
            // An element that is not a Group ends the list as if the iterator were exhausted;
            // later elements are never reached.
            if(next instanceof Group)
            	current = (Group) next;
        	else
        		current = null;
        }
        else
        {
            current = null;
        }
    }

    private Iterator iterator;

    private Group current;
}
