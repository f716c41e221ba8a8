// Stand-in for the page indicator interface com.viewpagerindicator.PageIndicator: an indicator that
// follows a ViewPager's page.
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Declares only setViewPager, while the library's interface also extends OnPageChangeListener and
 * declares setCurrentItem and notifyDataSetChanged.
 */
public interface PageIndicator {

    void setViewPager(ViewPager view);
}
