/*
 * Flattens a view tree into one list, each view placed before its descendants in depth-first
 * order.
 */
package com.brilavel.smartknorns.commonutil;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewUtil {
	public static ArrayList<View> getAllChildren(View v) {   
        if (!(v instanceof ViewGroup)) {   
            ArrayList<View> viewArrayList = new ArrayList<View>();   
            viewArrayList.add(v);   
           return viewArrayList;   
        }   

        ArrayList<View> result = new ArrayList<View>();   

        ViewGroup vg = (ViewGroup) v;   
        // Adding the group before recursing puts a parent ahead of its subtree, e.g. group G with
        // children A (holding B) and C yields [G, A, B, C].
        result.add(v);   
        
        for (int i = 0; i < vg.getChildCount(); i++) {   

            View child = vg.getChildAt(i);   

            result.addAll(getAllChildren(child));   
        }   
        return result;   
	} 
}
