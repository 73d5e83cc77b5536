// Stand-in for EasyBLE's commons library (cn.wandersnail.commons), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.commons.poster;

/**
 * MAIN: posted to the main looper. BACKGROUND: the stand-in radio thread. POSTING: the thread
 * that raised the event.
 */
public enum ThreadMode {
    MAIN, BACKGROUND, POSTING
}
