package com.callelor.music;

/** How tracks are played; STREAM (ordinal 0) is the value of the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
