/*
 * Declares a single callback that receives a chosen color and a confirmation flag.
 */
package cn.com.telnetor.listener;

public interface OnColorSelectedListener {
    void colorSelected(Integer color, boolean sure);
}
