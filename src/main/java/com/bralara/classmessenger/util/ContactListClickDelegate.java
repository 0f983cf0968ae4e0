/*
 * Callbacks a contact list uses to check and toggle selected members.
 */
package com.bralara.classmessenger.util;

public interface ContactListClickDelegate {
    boolean selectedMembersContains(String id);
    void selectMember(String name, boolean remove);
}
