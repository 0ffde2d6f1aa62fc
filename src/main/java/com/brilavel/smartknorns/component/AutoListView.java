/*
 * Adds a pull-down header and an auto-load footer to a ListView. Touch handling grows the header
 * with the drag and fires onRefresh when the finger is released past 48dp. The scroll listener
 * fires onLoad when scrolling stops with the footer in view. The refreshing and loading flags
 * block repeat requests until the caller reports completion, and setResultSize decides whether
 * more pages are loaded.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

/**
 * 下拉刷新、滑到底部自动加载更多的ListView。
 * 刷新/加载的结果由调用者通过onRefreshComplete、onLoadComplete、setResultSize告知
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	/** 每页条数：一页不满即认为已加载全部 */
	private static final int PAGE_SIZE = 10;

	private final TextView header;
	private final TextView footer;
	/**
	 * 48dp in pixels: the pull needed to trigger a refresh, and also the footer's minimum height.
	 */
	private final int headerHeight;
	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	private boolean refreshing = false;
	private boolean loading = false;
	private boolean loadFull = false;
	/**
	 * Y where the pull started; -1 while no pull is being tracked.
	 */
	private float startY = -1;

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (48 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		// The header starts at height 0, so it stays hidden until pulled.
		setHeaderHeight(0);
		addHeaderView(header, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setMinHeight(headerHeight);
		footer.setText(R.string.load_more);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	public void onRefreshComplete() {
		// Only this call ends a refresh. loadFull is kept, so a refresh does not restart paging
		// unless setResultSize is called again.
		refreshing = false;
		setHeaderHeight(0);
	}

	public void onLoadComplete() {
		loading = false;
		footer.setText(R.string.load_more);
	}

	/**
	 * 告知本次取到的条数：0条为暂无数据，不满一页为已加载全部，两者都不再自动加载
	 */
	public void setResultSize(int resultSize) {
		// With PAGE_SIZE 10: 0 shows no_data, 7 shows load_full and 10 keeps loading; the first
		// two cases set loadFull.
		loadFull = resultSize < PAGE_SIZE;
		if (resultSize == 0) {
			footer.setText(R.string.no_data);
		} else if (loadFull) {
			footer.setText(R.string.load_full);
		} else {
			footer.setText(R.string.load_more);
		}
	}

	private void setHeaderHeight(int height) {
		header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
		if (refreshing) {
			header.setText(R.string.refreshing);
		} else {
			header.setText(height >= headerHeight ? R.string.release_to_refresh : R.string.pull_to_refresh);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking starts only if the list is already at its top.
				startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that started mid-list begins tracking once the top item is reached.
				if (startY < 0 && getFirstVisiblePosition() == 0) {
					startY = ev.getY();
				}
				if (startY >= 0 && !refreshing && ev.getY() > startY) {
					// The header grows by half the drag: 200px down gives 100px, which passes the
					// 96px threshold at density 2.
					setHeaderHeight((int) (ev.getY() - startY) / 2);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!refreshing && startY >= 0) {
					// Decided by the header's current height, as set by the last move.
					if (header.getLayoutParams().height >= headerHeight) {
						refreshing = true;
						setHeaderHeight(headerHeight);
						if (onRefreshListener != null) {
							onRefreshListener.onRefresh();
						}
					} else {
						setHeaderHeight(0);
					}
				}
				startY = -1;
				break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停在最后一项（加载脚）时加载下一页
		if (scrollState == SCROLL_STATE_IDLE && !loading && !loadFull && onLoadListener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			// Set before onLoad, so further idle events do not load again until onLoadComplete.
			loading = true;
			footer.setText(R.string.loading);
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
