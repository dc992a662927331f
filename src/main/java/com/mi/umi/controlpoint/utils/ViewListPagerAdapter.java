/*
 * Feeds a fixed list of views to a ViewPager: instantiateItem adds the view at a position to the
 * pager and returns that same view as the page key, isViewFromObject compares by identity, and
 * destroyItem removes the view. No state is saved or restored.
 */
package com.mi.umi.controlpoint.utils;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * @ClassName: ViewListPagerAdapter
 * @Description: 滑动view容器的适配类
 * 
 */
public class ViewListPagerAdapter extends PagerAdapter {
	// 界面列表
	public List<View> views;

	public ViewListPagerAdapter(List<View> views) {
		// The list is kept by reference, and getCount reads its size on each call.
		this.views = views;
	}

	// 销毁position位置的界面
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public void finishUpdate(ViewGroup container) {
	}

	// 获得当前界面数
	@Override
	public int getCount() {
		return views.size();
	}

	// 初始化position位置的界面
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		((ViewPager) container).addView(views.get(position), 0);
		// The view itself serves as the page key, which is why isViewFromObject compares with ==.
		return views.get(position);
	}

	// 判断是否由对象生成界面
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, so restoreState never gets state to restore.
		return null;
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

}
