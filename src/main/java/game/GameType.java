/*
 * Names the game whose constant name serves as an intent extra key.
 */
package game;

public enum GameType {
    GAME
}
