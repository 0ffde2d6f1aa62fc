package com.brilavel.smartknorns.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class DragDropView extends FrameLayout {  
	   
	public DragDropView(Context context) {  
		super(context);  
	}  
	   
	public DragDropView(Context context, AttributeSet attrs) {  
		super(context, attrs);  
	}  
	   
	public DragDropView(Context context, AttributeSet attrs, int defStyle) {  
		super(context, attrs, defStyle);  
	}  
	   
	/** 
	* 添加可拖动对象的实现 
	* @param draggableObject 可拖动的对象(比如拖动一个ImageView) 
	* @param x 拖动对象的初始位置 
	* @param y 
	* @param width 拖动对象的长和宽 
	* @param height 
	*/  
	public void AddDraggableView(View draggableObject, int x, int y, int width, int height) {  
		FrameLayout.LayoutParams lpDraggableView = new LayoutParams(width, height);  
		lpDraggableView.gravity = Gravity.TOP;  
		lpDraggableView.leftMargin = x;  
		lpDraggableView.topMargin = y;  
		
		// Only an ImageView is positioned and added; any other view is silently ignored.
		if (draggableObject instanceof ImageView) {
			ImageView ivDrag = (ImageView)draggableObject;  
			ivDrag.setLayoutParams(lpDraggableView);  
			ivDrag.setOnTouchListener(OnTouchToDrag);  
			this.addView(ivDrag);   
		}
	}  
	   
	/** 
	* 触摸监听事件 
	*/  
	private OnTouchListener OnTouchToDrag = new OnTouchListener() {  
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {  
			// This cast holds only for views added through AddDraggableView, which sets
			// FrameLayout params.
			LayoutParams dragParam = (LayoutParams) v.getLayoutParams();  
			int[] parentLoc = new int[2];
			DragDropView.this.getLocationOnScreen(parentLoc);
			switch (event.getAction()) {  
				case MotionEvent.ACTION_DOWN:  
					// Pressing shrinks the view to 100x100 and releasing sets it to 150x150,
					// whatever size was passed in.
					dragParam.height = 100;  
					dragParam.width = 100;  
					v.setLayoutParams(dragParam);  
					break;  
				   
				case MotionEvent.ACTION_UP:  
					dragParam.height = 150;  
					dragParam.width = 150;  
					// Raw coordinates are screen-relative, so the parent's screen offset is taken off.
					// With the parent at the screen origin, rawY 500 and height 150, topMargin
					// is 350, so the view's bottom edge sits at the finger and it is centred on it
					// horizontally.
					dragParam.topMargin = (int) event.getRawY() - parentLoc[1] - v.getHeight();  
					dragParam.leftMargin = (int) event.getRawX() - parentLoc[0] - v.getWidth() / 2;  
					v.setLayoutParams(dragParam);  
					break;  
				   
				case MotionEvent.ACTION_MOVE:  
					dragParam.topMargin = (int) event.getRawY() - parentLoc[1] - v.getHeight();  
					dragParam.leftMargin = (int) event.getRawX() - parentLoc[0] - v.getWidth() / 2;  
					v.setLayoutParams(dragParam);  
					break;  
			}  
			// Returning true consumes every event, so MOVE and UP keep arriving after DOWN.
			return true;  
		}
    };  
	
}
