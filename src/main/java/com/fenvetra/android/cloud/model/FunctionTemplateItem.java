/*
 * A FlexibleAdapter row that shows one function template image, with identity based on mId through
 * equals and hashCode. bindViewHolder decodes an inline base64 image and sets the row's margins
 * and width. It also stores the template's position and autocompletion text as tags on the row
 * view. When the row is clicked, the view holder reads those tags back and passes them to the
 * hosting WolframCloudFileWebViewActivity. The holder finds that activity by unwrapping the view's
 * context.
 */
package com.fenvetra.android.cloud.model;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.fragment.WolframCloudFunctionTemplatesFragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class FunctionTemplateItem extends AbstractFlexibleItem<FunctionTemplateItem.FunctionTemplateItemViewHolder> {

    private String mId;
    private String mFunctionTemplateImageUri;
    private String mAutocompletion;
    private WolframCloudFunctionTemplatesFragment mWolframCloudFunctionTemplatesFragment;

    private int mPositionOfFunctionTemplate;

    private WolframCloudApplication mWolframCloudApplication;

    public FunctionTemplateItem(String id, String functionTemplateImageUri, String autocompletion,
                          int positionOfFunctionTemplate,
                          WolframCloudFunctionTemplatesFragment wolframCloudFunctionTemplatesFragment){
        super();
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();

        mId = id;
        mFunctionTemplateImageUri = functionTemplateImageUri;
        mAutocompletion = autocompletion;
        mPositionOfFunctionTemplate = positionOfFunctionTemplate;
        mWolframCloudFunctionTemplatesFragment = wolframCloudFunctionTemplatesFragment;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.function_template_item_view;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof FunctionTemplateItem) {
            FunctionTemplateItem functionTemplateItem = (FunctionTemplateItem) object;
            // mId must be non-null, or equals and hashCode throw NullPointerException. Two items
            // with the same ID count as equal whatever their other fields.
            return mId.equals(functionTemplateItem.mId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public FunctionTemplateItem.FunctionTemplateItemViewHolder createViewHolder(View view,
                                                                                FlexibleAdapter adapter) {
        return new FunctionTemplateItem.FunctionTemplateItemViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FunctionTemplateItem.FunctionTemplateItemViewHolder holder,
                               int position, List payloads) {
        // Other URIs leave the image view untouched by this method.
        if(mFunctionTemplateImageUri.startsWith("data:")){

            // 22 is length of 'data:image/png;base64,'
            byte[] imageByteArray = Base64.decode(mFunctionTemplateImageUri.substring(22),
                    Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are not a decodable image, and
            // setImageBitmap(null) then clears the view.
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0,
                    imageByteArray.length);

            holder.functionTemplateImageView.setImageBitmap(decodedBitmap);
        }

        // Setting margin of FunctionTemplateItem View
        RecyclerView.LayoutParams recyclerViewLayoutParams =
                (RecyclerView.LayoutParams) holder.functionTemplateItemView.getLayoutParams();

        // Add a margin to top if it is first item of RecyclerView.
        if(position == 0){
            recyclerViewLayoutParams.topMargin =
                    (int) (holder.functionTemplateImageView.getContext().getResources()
                            .getDimension(R.dimen.function_template_item_view_marginBottomTop));
        } else {
            // Holders are recycled, so the margin must be reset. Otherwise a holder first used for
            // row 0 would keep its top margin at other positions.
            recyclerViewLayoutParams.topMargin = 0;
        }

        // Width is 90% of the screen width; for example, a 1080 px wide screen gives 972 px.
        recyclerViewLayoutParams.width = (int) (0.9 * mWolframCloudApplication.getScreenDimensions
                (mWolframCloudFunctionTemplatesFragment.getActivity()).x);

        // The plain tag holds the position, while the keyed tag holds the autocompletion;
        // setTag(int, Object) needs its key to be a resource ID.
        holder.functionTemplateItemView.setTag(mPositionOfFunctionTemplate);
        holder.functionTemplateItemView.setTag(R.integer.function_template_item_autocompletion_integer,
                mAutocompletion);

    }

    class FunctionTemplateItemViewHolder extends FlexibleViewHolder {

        private WolframCloudFileWebViewActivity mWolframCloudFileWebViewActivity;

        View functionTemplateItemView;
        ImageView functionTemplateImageView;

        FunctionTemplateItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            // If no Activity is found, every field stays null and a later click would fail.
            Activity activity = getActivity(view.getContext());
            if(activity != null){
                // The cast needs the host to be a WolframCloudFileWebViewActivity, or it throws
                // ClassCastException.
                mWolframCloudFileWebViewActivity = (WolframCloudFileWebViewActivity) activity;

                functionTemplateItemView = view;
                functionTemplateImageView =
                        (ImageView) view.findViewById(R.id.function_template_item_view);
            }
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);

            // Get the position of the FunctionTemplate from FunctionTemplateItem View
            int positionOfFunctionTemplate = (int)v.getTag();
            String autocompletion = (String)v.getTag(
                    R.integer.function_template_item_autocompletion_integer);

            mWolframCloudFileWebViewActivity.insertFunctionTemplate(positionOfFunctionTemplate,
                    autocompletion);
        }

        // Unwraps the context until the hosting Activity is found.
        private Activity getActivity(Context context) {
            // Walks base contexts until it meets an Activity. If the chain reaches a context that
            // is not a ContextWrapper, it returns null.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }
    }
}
