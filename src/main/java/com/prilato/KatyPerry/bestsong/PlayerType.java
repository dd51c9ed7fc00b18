/*
 * Has one constant, so any switch over it has a single case.
 */
package com.prilato.KatyPerry.bestsong;

/** Kind of player the audio screens use; only streaming through AudioService exists. */
public enum PlayerType {
    STREAM
}
