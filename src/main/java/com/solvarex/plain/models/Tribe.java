package com.solvarex.plain.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A tribe as stored under tribes/<key>. The node also holds the tribe's plains/, which are read
 * on their own, so unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tribe {
    private String name;
    private String description;
    private int members;
    private int count;
    private String timestamp;

    public Tribe() {
    }

    public Tribe(String name, String description, int members, int count, String timestamp) {
        this.name = name;
        this.description = description;
        this.members = members;
        this.count = count;
        this.timestamp = timestamp;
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
}
