/*
 * Wraps a cursor adapter and inserts a header row before each run of consecutive rows sharing a
 * commune column value. updateSections builds two parallel lists with one entry per displayed row,
 * and every other method uses them to map a displayed position either to a header or to a linked
 * position. Both lists are rebuilt on construction, on every notifyDataSetChanged and when the
 * linked adapter is invalidated. Runs are detected only between neighbours, so an unsorted cursor
 * yields several headers for the same commune.
 */
package com.selsatro.infotrafic.lists;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter qui reprend les lignes de l'adapter lié et insère une ligne d'en-tête (la commune)
 * avant chaque suite de lignes d'une même commune. Les en-têtes ne sont pas cliquables ; une
 * ligne d'item garde l'id de la ligne liée. Suit les changements de l'adapter lié.
 */
public class SectionListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final SimpleCursorAdapter linkedAdapter;
	/** Pour chaque ligne de la liste : la position dans l'adapter lié, ou -1 pour un en-tête. */
	private final ArrayList<Integer> linkedPositions = new ArrayList<Integer>();
	/** Pour chaque ligne de la liste : la commune d'un en-tête, null pour un item. */
	private final ArrayList<String> sectionNames = new ArrayList<String>();

	public SectionListAdapter(LayoutInflater inflater, SimpleCursorAdapter linkedAdapter) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		linkedAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Calls this adapter's own override, which rebuilds the sections before notifying.
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				// Rebuilt first so views reacting to the invalidation read the new positions.
				updateSections();
				notifyDataSetInvalidated();
			}
		});
		updateSections();
	}

	/** Recalcule les en-têtes d'après la colonne "commune" des lignes liées. */
	private void updateSections() {
		// Example: communes A, A, B give linkedPositions [-1, 0, 1, -1, 2] and sectionNames [A,
		// null, null, B, null]; an empty cursor leaves both lists empty and the list shows no
		// rows.
		linkedPositions.clear();
		sectionNames.clear();
		String previous = null;
		for (int i = 0; i < linkedAdapter.getCount(); i++) {
			// getItem moves the linked adapter's cursor to row i before it is read.
			Cursor c = (Cursor) linkedAdapter.getItem(i);
			String commune = c.getString(c.getColumnIndex("commune"));
			// A null commune is replaced so equals can compare it; consecutive null rows then
			// share a single header.
			if (commune == null) {
				commune = "";
			}
			if (i == 0 || !commune.equals(previous)) {
				linkedPositions.add(-1);
				sectionNames.add(commune);
			}
			linkedPositions.add(i);
			sectionNames.add(null);
			previous = commune;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		updateSections();
		super.notifyDataSetChanged();
	}

	/** La commune si la ligne est un en-tête, null si c'est un item. */
	public String getSectionName(int position) {
		return sectionNames.get(position);
	}

	@Override
	public int getCount() {
		return linkedPositions.size();
	}

	@Override
	public Object getItem(int position) {
		int linked = linkedPositions.get(position);
		return linked < 0 ? sectionNames.get(position) : linkedAdapter.getItem(linked);
	}

	@Override
	public long getItemId(int position) {
		int linked = linkedPositions.get(position);
		// Headers have no linked row and report -1.
		return linked < 0 ? -1 : linkedAdapter.getItemId(linked);
	}

	@Override
	public int getViewTypeCount() {
		// One extra type for headers, numbered just past the linked adapter's types, so the list
		// never recycles a header into an item row or the reverse.
		return linkedAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		int linked = linkedPositions.get(position);
		return linked < 0 ? linkedAdapter.getViewTypeCount() : linkedAdapter.getItemViewType(linked);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled row by row, which is what keeps headers from being
		// clicked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int linked = linkedPositions.get(position);
		return linked >= 0 && linkedAdapter.isEnabled(linked);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int linked = linkedPositions.get(position);
		if (linked >= 0) {
			// Item rows get the linked adapter's own view; getItemViewType makes sure convertView
			// is one of its types.
			return linkedAdapter.getView(linked, convertView, parent);
		}
		// A recycled view here only ever comes from a header row, so the cast holds; a new header
		// is styled once and then reused.
		TextView header = (TextView) convertView;
		if (header == null) {
			float density = inflater.getContext().getResources().getDisplayMetrics().density;
			header = new TextView(inflater.getContext());
			header.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			header.setBackgroundColor(0xFF5A5A5A);
			header.setTextColor(Color.WHITE);
			header.setTypeface(Typeface.DEFAULT_BOLD);
			header.setPadding((int) (10 * density), (int) (3 * density), (int) (10 * density), (int) (3 * density));
		}
		header.setText(sectionNames.get(position));
		return header;
	}
}
