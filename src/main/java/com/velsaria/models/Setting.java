package com.velsaria.models;

/**
 * One row of the setting table: the game database file, the API token and the stored play value.
 */
public class Setting {
    private final int id;
    private final String db_location;
    private final String token;
    private final String play_value;

    public Setting(int id, String db_location, String token, String play_value) {
        this.id = id;
        this.db_location = db_location;
        this.token = token;
        this.play_value = play_value;
    }

    public int getId() {
        return id;
    }

    public String getDb_location() {
        return db_location;
    }

    public String getToken() {
        return token;
    }

    public String getPlay_value() {
        return play_value;
    }
}
