// Replacement for the wheel library's text adapter base under its short name (not served by any registry): own code, called members only.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the wheel library's text adapter base (not served by any registry), under the short
 * member names the app calls: a(int, View, ViewGroup) builds an item view from the item layout and
 * puts a(int) into its text view, a() is the item count, b() tells the observers that the data changed.
 */
public abstract class b extends DataSetObservable {
	private final Context context;
	private final int itemResource;
	private final int itemTextResource;

	protected b(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	public abstract int a();

	public abstract CharSequence a(int index);

	public View a(int index, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(itemResource, parent, false);
		((TextView) view.findViewById(itemTextResource)).setText(a(index));
		return view;
	}

	public void b() {
		notifyChanged();
	}
}
