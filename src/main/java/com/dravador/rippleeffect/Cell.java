/*
 * Holds one board square's numbers, walls and flags as package fields, with no behaviour.
 */
package com.dravador.rippleeffect;

public class Cell {
    int value;
    int answer;
    // wall bits: 1 top, 2 bottom, 4 left, 8 right
    int walls;
    boolean editable;
    int region;
    int color;
}
