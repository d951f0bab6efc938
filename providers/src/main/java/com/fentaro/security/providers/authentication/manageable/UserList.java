/*
 * Walks an iterator of User objects as a cursor. The constructor loads the first element, and
 * advance moves to the next one. Once the iterator is exhausted or close is called, current is
 * null and every accessor except haveCurrent throws IllegalStateException.
 */
package com.fentaro.security.providers.authentication.manageable;

import java.util.Iterator;

/**
 * Implementation of list for user
 *
 */
public class
UserList
implements ListManager.List
{
    private Iterator iterator;
    private User current = null;

    public
    UserList(Iterator i) {
	iterator = i;
	this._advance();
    }

    public boolean
    haveCurrent()
    {
	return current != null;
    }

    public User
    getCurrentUser()
    {
	this.checkNotDone();
	return current;
    }

    public String
    getCurrentName()
    {
	this.checkNotDone();
	return current.getUserName();
    }

    public void
    advance()
    {
	this.checkNotDone();
	this._advance();
    }

    public void
    close()
    {
	current = null;
	iterator = null;
    }

    private void
    checkNotDone()
    {
	if (!this.haveCurrent())
	    throw new IllegalStateException("User list out of elements");
    }

    private void
    _advance() {
	if (iterator != null && iterator.hasNext())
	    current = (User)iterator.next();
	else {
	    // Dropping the iterator keeps the list at its end even if the iterator later gains
	    // elements.
	    iterator = null;
	    current = null;
	}
    }
}
