/*
 * Shows a list of titled actions in a focusable popup under an anchor view. Tapping an entry
 * closes the popup, then runs that entry's action.
 */
package de.lanrito.android.gui;

import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.lanrito.android.MainActivity;
import de.lanrito.android.R;

import java.util.List;

public class OverflowDialog implements AdapterView.OnItemClickListener {
	private MainActivity activity;
	private View searchView;
	private ListView itemView;
	private ArrayAdapter<OverflowItem> adapter;
	private PopupWindow popupWindow;

	public OverflowDialog(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Builds a new layout, adapter and popup on every call; x and y offset the popup from the
	 * anchor's lower left corner, and textSize is applied in dip to every row.
	 */
	public void show(List<OverflowItem> items, View anchor, int textSize, int x, int y) {
		LayoutInflater inflater = activity.getLayoutInflater();
		searchView = inflater.inflate(R.layout.overflow, null);

		adapter = new ArrayAdapter<OverflowItem>(activity, R.layout.overflow_item, items) {
			// Reuses a recycled row when the list offers one and inflates a new row only
			// otherwise.
			public View getView(int position, View convertView, ViewGroup parent) {
				OverflowItem item = getItem(position);
				if(convertView == null)
					convertView = inflater.inflate(R.layout.overflow_item, parent, false);
				TextView titleView = (TextView)convertView.findViewById(R.id.overflow_item_title);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				titleView.setText(item.getTitle());
				return convertView;
			};
		};
		itemView = (ListView)searchView.findViewById(R.id.overflow_items);
		itemView.setAdapter(adapter);
		itemView.setOnItemClickListener(this);

		popupWindow = new PopupWindow(searchView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// An empty background drawable lets the focusable popup close on an outside touch or back
		// press.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(anchor, x, y);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OverflowItem item = (OverflowItem)parent.getAdapter().getItem(position);
		// The popup closes before the action runs, so an action that opens another window does not
		// appear under the popup.
		popupWindow.dismiss();
		item.doAction();
	}

	public abstract static class OverflowItem {
		String title;

		public OverflowItem(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * Package-private, so concrete items must be declared in this package.
		 */
		abstract void doAction();
	}
}
