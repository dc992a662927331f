/*
 * Adds no members to ViewPager.OnPageChangeListener and only gives it a local type name.
 */
package com.mi.umi.controlpoint.utils;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {

}
