/*
 * An alert dialog with a single or multiple choice list over any adapter. In single mode a tap
 * reports the choice and closes; in multiple mode an Ok button reports every checked item. In
 * multiple mode ChecklistGroup items act as headers over the items that follow them. An optional
 * neutral button resets the checks to a default set after confirmation.
 */
package de.lanrito.android.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.lanrito.android.R;

import java.util.ArrayList;
import java.util.List;

public class SettingChecklistDialog<E> extends AlertDialog {

	public interface OnChangeListener<E> {
		void onChange(List<E> list);
	}

	/**
	 * Marker only: an adapter item that implements it is treated as the header of the items up to
	 * the next header.
	 */
	public interface ChecklistGroup {
	}

	public SettingChecklistDialog(Context context, String title, boolean singleChoice, E[] checkedArray,
			final ArrayAdapter<E> adapter, final OnChangeListener<E> listener, final String resetTitle, final String resetMsg,
			final E[] defaultArray) {
		super(context);
		View view = getLayoutInflater().inflate(R.layout.setting_checklist_dialog, null);
		final ListView listView = (ListView)view.findViewById(R.id.setting_checklist);
		listView.setAdapter(adapter);
		if(singleChoice) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Single choice has no Ok button; the tap itself reports the selection.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onChange(listView, adapter, listener);
					dismiss();
				}
			});
		} else {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					E item = adapter.getItem(position);
					boolean checked = listView.isItemChecked(position);
					// Checking or unchecking a header applies the same state to every item up to
					// the next header or the end of the list.
					if(item instanceof ChecklistGroup) {
						while(++position < adapter.getCount() && !(adapter.getItem(position) instanceof ChecklistGroup))
							listView.setItemChecked(position, checked);
					} else {
						while(--position >= 0 && !(adapter.getItem(position) instanceof ChecklistGroup));
						if(position >= 0) {
							// The header ends up checked only when every item in its group is.
							// Example: header 0 with items 1 to 3, 1 and 3 checked; checking 2
							// checks 0, and unchecking any item unchecks 0.
							if(checked) {
								int next = position;
								while(++next < adapter.getCount() && !(adapter.getItem(next) instanceof ChecklistGroup))
									if(!listView.isItemChecked(next)) {
										checked = false;
										break;
									}
							}
							listView.setItemChecked(position, checked);
						}
					}
				}
			});
		}
		
		// Preselection compares by reference, so checkedArray must hold the adapter's own objects;
		// in single mode it stops at the first match and scrolls to it.
		if(checkedArray != null && checkedArray.length > 0) {
			for(int i = 0; i < adapter.getCount(); ++i) {
				E item = adapter.getItem(i);
				boolean checked = false;
				for(int j = 0; j < checkedArray.length; ++j)
					if(item == checkedArray[j]) {
						checked = true;
						break;
					}
				listView.setItemChecked(i, checked);
				if(singleChoice && checked) {
					listView.setSelection(i);
					break;
				}
			}
		}
		setTitle(title);
		setView(view);
		if(!singleChoice)
			setButton(BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onChange(listView, adapter, listener);
				}
			});
		// Cancel discards the checks; the listener is not called.
		setButton(BUTTON_NEGATIVE, "Abbrechen", (DialogInterface.OnClickListener)null);
		if(defaultArray != null) {
			// Registered without a listener and wired in onShow instead: a click handler set
			// directly on the button view does not dismiss the dialog, so the confirmation opens
			// on top of the list.
			setButton(BUTTON_NEUTRAL, resetTitle, (DialogInterface.OnClickListener)null);
			setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					getButton(BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(context)
								.setTitle(resetTitle)
								.setMessage(resetMsg)
								.setNegativeButton("Abbrechen", null)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Reset only changes the checks, by reference equality
										// with defaultArray; nothing is reported until Ok.
										for(int i = 0; i < adapter.getCount(); ++i) {
											E item = adapter.getItem(i);
											boolean checked = false;
											for(int j = 0; j < defaultArray.length; ++j)
												if(item == defaultArray[j]) {
													checked = true;
													break;
												}
											listView.setItemChecked(i, checked);
										}
									}
								}).create().show();
						}
					});
				}
			});
		}
	}

	/**
	 * Collects the items at checked positions in ascending position order; entries of the sparse
	 * array can be false for unchecked positions, so the value is tested. A null listener skips
	 * the work.
	 */
	private void onChange(ListView listView, ArrayAdapter<E> adapter, OnChangeListener<E> listener) {
		if(listener != null) {
			SparseBooleanArray array = listView.getCheckedItemPositions();
			ArrayList<E> list = new ArrayList<E>();
			for(int i = 0; i < array.size(); ++i) {
				int position = array.keyAt(i);
				if(array.valueAt(i))
					list.add(adapter.getItem(position));
			}
			listener.onChange(list);
		}
	}
}
