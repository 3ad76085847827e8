/*
 * The seven days used as keys in subscription day maps.
 */
package model;

public enum Weekday {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
}
