/*
 * Feeds a sort-order Spinner from an array of labels. The open dropdown shows each label as it is,
 * while the closed spinner shows the sort_by string followed by the label, with extra padding.
 * Both reuse recycled views by keeping a SortSpinnerViewHolder in the view's tag, and bindLabel
 * applies the shared text style.
 */
package app.cloud.content;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

public class SortSpinnerAdapter extends ArrayAdapter<String> {

	public LayoutInflater inflater = null;

	public SortSpinnerAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
		super(context, resource, textViewResourceId, objects);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		SortSpinnerViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.sort_view_dropdown_spinner_item, parent, false);
			holder = new SortSpinnerViewHolder(view);
			view.setTag(holder);
		} else {
			// A recycled view is expected to carry a SortSpinnerViewHolder in its tag, which holds
			// for views this adapter inflated.
			holder = (SortSpinnerViewHolder) view.getTag();
		}

		holder.bindLabel(this.getItem(position));

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		SortSpinnerViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.sort_view_dropdown_spinner_item, parent, false);
			holder = new SortSpinnerViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (SortSpinnerViewHolder) view.getTag();
		}

		// No separator is added: with a label "Name", the text is the sort_by string directly
		// followed by "Name", so any space must come from the string resource.
		holder.bindLabel(view.getContext().getString(R.string.sort_by) + this.getItem(position));

		int padding = (int) view.getContext().getResources().getDimension(R.dimen.sort_view_dropdown_spinner_main_item_label_paddingTop);
		holder.label.setPadding(padding, padding, padding, padding);

		return view;
	}

	@SuppressWarnings("WeakerAccess")
	public static class SortSpinnerViewHolder {

		public TextView label = null;

		public SortSpinnerViewHolder(View view) {
			this.label = view.findViewById(R.id.spinner_item_label);
		}

		public void bindLabel(String value) {
			this.label.setText(value);
			// The regular typeface is applied only when the application has loaded one; otherwise
			// the layout's typeface stays.
			Typeface typeface = WolframCloudApplication.regularTypeface;
			if (typeface != null) {
				this.label.setTypeface(typeface);
			}
			this.label.setTextColor(androidx.core.content.ContextCompat.getColor(this.label.getContext(), R.color.sort_grid_list_bar_sort_view_dropdown_textColor));
		}
	}
}
