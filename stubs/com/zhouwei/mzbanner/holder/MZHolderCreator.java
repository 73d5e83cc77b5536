// Stand-in for MZBannerView (com.zhouwei.mzbanner), written for this app.
// Holds only the members the app calls.
package com.zhouwei.mzbanner.holder;

/**
 * Makes one holder per banner page.
 */
public interface MZHolderCreator<VH extends MZViewHolder> {
    VH createViewHolder();
}
