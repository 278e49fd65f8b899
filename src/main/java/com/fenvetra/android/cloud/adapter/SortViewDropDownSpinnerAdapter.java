/*
 * Feeds the sort-order spinner from a string array. The closed spinner shows the chosen option
 * after the sort_by string, with padding, while the open drop-down lists the bare option labels.
 * Both use the same row layout and reuse rows through a holder kept in the view's tag, which also
 * sets the label's font and color.
 */
package com.fenvetra.android.cloud.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

/**
 * <p> Adapter to be attached to Dropdown Spinner to sort the contents of Cloud Contents
 * in GridView or ListView </p>
 */
public class SortViewDropDownSpinnerAdapter extends ArrayAdapter<String> {
    private LayoutInflater mLayoutInflater;

    /**
     * listDataId names the TextView inside resource that ArrayAdapter itself would fill; the two
     * overrides here inflate their own row layout instead.
     */
    public SortViewDropDownSpinnerAdapter(Context context,
                                          int resource, int listDataId, String[] listData) {
        super(context, resource, listDataId, listData);
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Closed state: the label is the sort_by string followed directly by the option text, with no
     * separator added here, and the padding is set again on every bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SortViewDropDownSpinnerAdapterHolder sortViewDropDownSpinnerAdapterHolder;
        if (convertView == null) {
            convertView = mLayoutInflater
                    .inflate(R.layout.sort_view_dropdown_spinner_item, parent, false);
            sortViewDropDownSpinnerAdapterHolder =
                    new SortViewDropDownSpinnerAdapterHolder(convertView);
            convertView.setTag(sortViewDropDownSpinnerAdapterHolder);
        } else {
            sortViewDropDownSpinnerAdapterHolder =
                    (SortViewDropDownSpinnerAdapterHolder) convertView.getTag();
        }

        sortViewDropDownSpinnerAdapterHolder.setViewContent(convertView.getContext().
                getString(R.string.sort_by) + getItem(position));

        int labelPadding = (int) convertView.getContext().getResources()
                .getDimension(R.dimen.sort_view_dropdown_spinner_main_item_label_paddingTop);

        sortViewDropDownSpinnerAdapterHolder.labelView.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);

        return convertView;
    }

    /**
     * Drop-down rows show the option text alone and keep the layout's own padding.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        SortViewDropDownSpinnerAdapterHolder sortViewDropDownSpinnerAdapterHolder;
        if (convertView == null) {
            convertView = mLayoutInflater
                    .inflate(R.layout.sort_view_dropdown_spinner_item, parent, false);
            sortViewDropDownSpinnerAdapterHolder =
                    new SortViewDropDownSpinnerAdapterHolder(convertView);
            convertView.setTag(sortViewDropDownSpinnerAdapterHolder);
        } else {
            sortViewDropDownSpinnerAdapterHolder =
                    (SortViewDropDownSpinnerAdapterHolder) convertView.getTag();
        }
        sortViewDropDownSpinnerAdapterHolder.setViewContent(getItem(position));
        return convertView;
    }

    /**
     * Holds the row and its label view so a recycled row skips findViewById.
     */
    class SortViewDropDownSpinnerAdapterHolder {
        public View view;
        public TextView labelView;

        SortViewDropDownSpinnerAdapterHolder(View view) {
            this.view = view;
            labelView = view.findViewById(R.id.spinner_item_label);
        }

        public void setViewContent(String label) {
            labelView.setText(label);
            // The shared typeface may still be null; the label then keeps the layout's default
            // font.
            if (WolframCloudApplication.fontRobotoRegular != null) {
                labelView.setTypeface(WolframCloudApplication.fontRobotoRegular);
            }
            labelView.setTextColor(ContextCompat.getColor(labelView.getContext(),
                    R.color.sort_grid_list_bar_sort_view_dropdown_textColor));
        }
    }
}
