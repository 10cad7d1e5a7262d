/*
 * Declares four states, ALL, NEED, INCART and NORMAL, with no behaviour.
 */
package com.DorroLin.ToMarket;

public enum NeedState {ALL, NEED, INCART, NORMAL};
