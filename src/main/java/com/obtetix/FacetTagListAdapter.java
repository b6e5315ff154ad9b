/*
 * Backs a list that mixes bold header rows with indented tag rows, where each row object builds
 * its own view. The adapter reports one view type per RowType constant and passes getItemViewType
 * and getView straight to the item at that position, so the list only reuses a header view for a
 * header and a tag view for a tag. Tag rows indent by generation, show the tag's count, and show a
 * check only when the item is the target.
 */
package com.obtetix;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetix.model.Facet;
import com.obtetix.model.FacetTag;

import java.util.List;

public class FacetTagListAdapter extends ArrayAdapter<FacetTagListAdapter.Item> {
	
	/**
	 * Each constant's ordinal is a view type id, and getViewTypeCount returns the number of
	 * constants, so ids stay in the range 0 to count minus one.
	 */
	public enum RowType {
		LIST_ITEM, HEADER_ITEM
	}
	
	public interface Item {
		public int getViewType();
		public View getView(LayoutInflater inflater, View convertView);
	}
	
	public static class FacetTagListItem implements Item {
		private final String name;						// text to be displayed in tag (for now)
		private final FacetTag facetTag;						// FacetTag for when selected
		private final boolean isTarget;				// true if it's the current one filtered by
		private final int generation;					// the generation (for tabbing reasons)

		public int facetTagId() {
			return facetTag.id;
		}
		
		public int facetId() {
			return facetTag.facet_id;
		}
		
		public FacetTagListItem(String name,FacetTag facetTag,boolean isTarget,int generation) {
			this.name = name;
			this.facetTag = facetTag;
			this.isTarget = isTarget;
			this.generation = generation;
		}

		public int getViewType() {
			return RowType.LIST_ITEM.ordinal();
		}

		public View getView(LayoutInflater inflater, View convertView) {
			View view;
			if (convertView == null) {
				view = (View) inflater.inflate(R.layout.facet_tag_item, null);
			} else {
				view = convertView;
			}

			TextView text = (TextView) view.findViewById(R.id.textView);
			TextView count = (TextView) view.findViewById(R.id.count_textView);
			ImageView check = (ImageView) view.findViewById(R.id.check);
			text.setText(name);
			// Generation 1 gets 35 pixels of left padding and each later generation adds 50, so
			// generation 3 gets 50*2+35 = 135.
			text.setPadding(50*(generation-1)+35, 0, 0, 0);		// indent by generation
			if (isTarget) {
				check.setVisibility(View.VISIBLE);
			} else {
				check.setVisibility(View.GONE);
			}
			count.setText(String.valueOf(facetTag.count));

			return view;
		}
	}
	
	public static class FacetHeader implements Item {
		
		private final String name;
		private final Facet facet;
		
		public FacetHeader(String name,Facet facet) {
			this.name = name;
			this.facet = facet;
		}
		
		public int facetId() {
			return facet.id;
		}

		public int getViewType() {
			return RowType.HEADER_ITEM.ordinal();
		}

		public View getView(LayoutInflater inflater, View convertView) {
			View view;
			if (convertView == null) {
				view = (View) inflater.inflate(R.layout.facet_header, null);
			} else {
				view = convertView;
			}

			TextView text = (TextView) view.findViewById(R.id.facet_header_textview);
			text.setText(name);
			text.setTypeface(null, Typeface.BOLD);
			return view;
		}
	}
	
	private LayoutInflater mInflater;
	private List<Item> items;
	
	public FacetTagListAdapter(Context context,List<Item> items) {
		// The base class never inflates resource id 0, because getView is overridden and every
		// item inflates its own layout.
		super(context,0,items);
		mInflater = LayoutInflater.from(context);
	}
	
	public int getViewTypeCount() {
		return RowType.values().length;
	}
	
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused convertView always comes from a row of the same type, because getItemViewType
		// reports this item's type; without that, findViewById inside the item would look for ids
		// the reused layout lacks.
		return getItem(position).getView(mInflater, convertView);
	}
}
