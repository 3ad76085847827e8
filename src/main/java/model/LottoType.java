/*
 * Names the lottery whose name keys its stored subscription setting.
 */
package model;

public enum LottoType {
    LOTTO
}
