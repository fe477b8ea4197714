/*
 * Flattens titled sections into one ListView. Each section takes one header row followed by its
 * adapter's rows, in the order the sections were added. getItem, getItemViewType and getView all
 * walk the sections the same way: they subtract each section's size until the position falls
 * inside one. A single shared observer forwards any section's change or invalidation as a change
 * of the whole list.
 */
package com.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdario.R;

import java.util.LinkedHashMap;

/**
 * Joins adapters into one list, each section under a header row with its title. Headers have view
 * type 0 and the layout list_header (a TextView); a section's own view types follow from 1.
 */
public class SeparatedListAdapter extends BaseAdapter {

	/**
	 * Insertion order is display order; putting an existing title again replaces its adapter but
	 * keeps its place.
	 */
	private final LinkedHashMap<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private final Context context;

	/**
	 * Registered with every section's adapter, so one section changing refreshes the whole joined
	 * list.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public SeparatedListAdapter(Context context) {
		this.context = context;
	}

	public void addSection(String title, Adapter adapter) {
		sections.put(title, adapter);
		adapter.registerDataSetObserver(observer);
	}

	public Adapter getSection(String title) {
		return sections.get(title);
	}

	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections.values()) {
			// Each section adds one header row; sections of 3 and 0 items give a count of 5.
			count += adapter.getCount() + 1;
		}
		return count;
	}

	/**
	 * The section's title for a header row, else the section's item.
	 */
	public Object getItem(int position) {
		for (String title : sections.keySet()) {
			Adapter adapter = sections.get(title);
			// Sections A with 2 items and B with 1: position 0 gives "A", positions 1 and 2 give
			// A's items 0 and 1, position 3 gives "B", and position 4 gives B's item 0. Positions
			// past the end give null.
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return title;
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 for headers, plus every section's own count of types added up.
		int total = 1;
		for (Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// type is the first type number of the current section. If A has 2 types and B has 1, A's
		// rows map to types 1 and 2 and B's rows to type 3. Positions past the end give -1.
		int type = 1;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return 0;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only header rows are disabled; a position past the end returns -1 and so counts as
		// enabled.
		return getItemViewType(position) != 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (String title : sections.keySet()) {
			Adapter adapter = sections.get(title);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				// ListView hands back recycled views of the same view type, so a non-null
				// convertView here is an earlier header TextView.
				TextView header = (TextView) convertView;
				if (header == null) {
					header = (TextView) LayoutInflater.from(context).inflate(R.layout.list_header, parent, false);
				}
				header.setText(title);
				return header;
			}
			if (position < size) {
				// The position is now relative to the section, minus its header row.
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
