/*
 * Inflates popup containers and the clickable item rows placed in them. Each item gets its label
 * on the TextView with id popupKeyTextView, the given option or tag as its view tag, and the
 * caller's click listener, so one listener can tell rows apart through view.getTag(). Containers
 * and items are inflated with no parent, so callers must add the rows to a container themselves.
 */
package com.velmetra.bradatia.management.terminal.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.MenuOption;

public class PopupWindowHelper {

	public static ViewGroup createLayout(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		return (ViewGroup)inflater.inflate(R.layout.popup_window_layout, null);
	}

	/**
	 * viewId is passed to inflate, so it must be a layout resource id, not a view id; the cast
	 * throws ClassCastException if that layout's root is not a ViewGroup.
	 */
	public static ViewGroup createLayout(Context context, int viewId){
		LayoutInflater inflater = LayoutInflater.from(context);
		return (ViewGroup)inflater.inflate(viewId, null);
	}

	public static ViewGroup createLayoutForMenubar(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		return (ViewGroup)inflater.inflate(R.layout.popup_window_layout_menubar, null);
	}

	/**
	 * The label is the enum's string resource id, and the tag is the PopupWindowOption constant
	 * itself.
	 */
	public static View createItem(Context context, PopupWindowOption option, View.OnClickListener clickListener){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_window_item, null);
		((TextView)view.findViewById(R.id.popupKeyTextView)).setText(option.getTitleResId());
		
		view.setTag(option);
		view.setOnClickListener(clickListener);
		
		return view;
	}

	public static View createItem(Context context, Object tag, String itemName, View.OnClickListener clickListener){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_window_item, null);
		((TextView)view.findViewById(R.id.popupKeyTextView)).setText(itemName);
		view.setTag(tag);
		view.setOnClickListener(clickListener);
		
		return view;
	}

	/**
	 * The custom layout must contain a TextView with id popupKeyTextView, otherwise findViewById
	 * returns null and setText throws.
	 */
	public static View createItem(Context context, Object tag, String itemName, int viewId, View.OnClickListener clickListener){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(viewId, null);
		((TextView)view.findViewById(R.id.popupKeyTextView)).setText(itemName);
		view.setTag(tag);
		view.setOnClickListener(clickListener);
		
		return view;
	}

	/**
	 * Uses the menubar item layout; the label comes from getOptionStringResName and the tag is the
	 * MenuOption.
	 */
	public static View createItem(Context context, MenuOption option, View.OnClickListener clickListener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_window_item_menubar, null);
		((TextView)view.findViewById(R.id.popupKeyTextView)).setText(option.getOptionStringResName());
		
		view.setTag(option);
		view.setOnClickListener(clickListener);
		
		return view;
	}
}
