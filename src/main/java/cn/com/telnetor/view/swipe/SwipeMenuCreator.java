/*
 * Declares a single callback, create, which receives a SwipeMenu instance.
 */
package cn.com.telnetor.view.swipe;

/**
 * 按滑动菜单创建者.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);

}
