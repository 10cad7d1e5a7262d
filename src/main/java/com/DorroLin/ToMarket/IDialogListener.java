/*
 * A dialog callback: OK passes a float result, and cancel passes nothing.
 */
package com.DorroLin.ToMarket;

public interface IDialogListener 
{
    void onOkClick(float result);
    void onCancelClick();
}
