/*
 * Callback that asks its implementer to delete the message at a list position.
 */
package com.bralara.classmessenger.util;

public interface MessageListDeleteDelegate {
    void deleteMessageAtIndex(int position);
}
