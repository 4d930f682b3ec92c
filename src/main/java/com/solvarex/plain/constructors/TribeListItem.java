/*
 * Holds one tribe for a list row: the stored Tribe fields plus its server key. All values are
 * fixed in the constructor and only read through the getters.
 */
package com.solvarex.plain.constructors;

/**
 * One row of the tribes list: the tribe's data and its key on the server.
 */
public class TribeListItem {
    private String name;
    private String description;
    /**
     * The member total; FirebaseUtils.addMember and removeMember overwrite it under
     * tribes/<key>/members.
     */
    private int members;
    /**
     * Starts at 0 when FirebaseUtils.createTribe writes the tribe.
     */
    private int count;
    private String timestamp;
    private String key;

    public TribeListItem(String name, String description, int members, int count, String timestamp, String key) {
        this.name = name;
        this.description = description;
        this.members = members;
        this.count = count;
        this.timestamp = timestamp;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getMembers() {
        return members;
    }

    public int getCount() {
        return count;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getKey() {
        return key;
    }
}
