/*
 * Gives a DbObject an insertion-ordered set of Long member IDs. Adding an ID already present is
 * ignored, and getMembers hands out the live set itself, so changes made by callers show up here.
 */
package com.rallerex.imspersonal.newsan.service.db;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class MembersObject extends DbObject {
    
    private Set <Long> members = new LinkedHashSet <Long> ();
    
    public void addMember (Long member) {
        members.add(member);
    }
    
    public boolean isMember (Long audioId) {
        return members.contains(audioId);
    }
    
    public Set<Long> getMembers() {
        return members;
    }
}
