/*
 * Callback receiving a selected string, its position and radius, plus an enabled check.
 */
package com.transsion.widgetslib.view.letter;

public interface LetterSelectListener {

    void onLetterSelected(String s, int position, int radius);

    boolean isLetterEnabled();

}
