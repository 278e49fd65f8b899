/*
 * Supplies the rows of a grid or list that shows one folder level of cloud files.
 * setCloudFilesList fixes the backing list, dropping entries isHiddenFile marks unless hidden
 * files are shown. getView inflates or reuses a row for the fragment's current layout mode, and a
 * per-row holder fills in name, type, date, owner and icon, loading grid icons from the cloud
 * server through Glide. getFilter narrows the list by title from an unfiltered snapshot kept in
 * mOrigCloudFilesList until resetOrigCloudFilesList clears it. The fragment's isGridView and
 * hasSearchQuery flags are shared state, read at bind and publish time.
 */
package com.fenvetra.android.cloud.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.fragment.WolframCloudContentFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * Adapter to  be attached to Grid View or List View  to display single level
 * contents of cloudfiles/cloudobjects
 */

@SuppressLint("DefaultLocale")
public class GridContentAdapter extends BaseAdapter implements Filterable {

    //CloudFile
    /* Cloudfile Types */
    public static final String NOTEBOOK_CLOUD_FILE_TYPE = "nb";
    /**
     * Type value that marks directories; the hiding, view-type and icon choices each test it
     * first.
     */
    public static final String DIR_CLOUD_FILE_TYPE = "dir";
    public final String FILE_CLOUD_FILE_TYPE = "file";
    public final String NIL_CLOUD_FILE_TYPE = "nil";

    /* MimeTypes content */
    public static final String DOCUMENTATION_TYPE = "documentation";
    public static final String NEW_NOTEBOOK_TYPE = "newNoteBook";

    /* CloudFile MimeTypes */
    private static final String MATHEMATICA_CLOUD_FILE_TYPE = "application/mathematica";
    /**
     * Mime types that isHiddenFile keeps visible and that the view-type and icon logic refer to.
     */
    public static final String FORM_CLOUD_FILE_TYPE = "application/vnd.wolfram.expression.form";
    public static final String CDF_HTML_CLOUD_FILE_TYPE = "application/vnd.wolfram.cloudcdf.html";
    public static final String SCHEDULED_TASK_CLOUD_FILE_TYPE = "application/vnd.wolfram.expression.task";
    public static final String INSTANT_API_CLOUD_FILE_TYPE = "application/vnd.wolfram.expression.api";
    public static final String INSTANT_WEB_COMPUTATION_CLOUD_FILE_TYPE = "application/vnd.wolfram.expression.computation";

    //View Types for the item
    public static final int DIR_VIEW_TYPE = 0;
    /**
     * View types must form the range 0 to NO_OF_ITEM_TYPES - 1, because the list or grid keeps its
     * recycled views indexed by this number.
     */
    public static final int NOTEBOOK_VIEW_TYPE = 1;
    public static final int FORM_VIEW_TYPE = 2;
    public static final int SCHEDULED_TASK_VIEW_TYPE = 3;
    public static final int GENERAL_CLOUD_OBJECT_VIEW_TYPE = 4;
    /**
     * Returned by getViewTypeCount; adding a view type above 4 means raising this count too.
     */
    private final int NO_OF_ITEM_TYPES = 5;

    private LayoutInflater mLayoutInflater;
    /**
     * The list rows are drawn from; after a filter pass it may hold only a subset.
     */
    private List<CloudFile> mCloudFilesList;
    /**
     * Unfiltered snapshot taken by the first filter pass; null means the next pass snapshots
     * mCloudFilesList afresh.
     */
    private List<CloudFile> mOrigCloudFilesList;
    /**
     * Owning fragment; this adapter reads its isGridView flag and both reads and clears its
     * hasSearchQuery flag.
     */
    private WolframCloudContentFragment mWolframCloudContentFragment;

    private boolean mIsLayoutTypeChanged;

    private int mDefaultIconWidth;
    private int mDefaultIconHeight;

    private WolframCloudApplication mWolframCloudApplication;

    /**
     * Fetches the application singleton once; the hidden-file setting and the server URL are read
     * from it later, at list and bind time.
     */
    public GridContentAdapter(Context context, WolframCloudContentFragment wolframCloudContentFragment) {
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
        mWolframCloudContentFragment = wolframCloudContentFragment;
        mLayoutInflater = LayoutInflater.from(context);
        calculateDefaultIconDimensions();
    }

    /**
     * Directories are never hidden. Any other entry stays visible if its extension is "m" or "wl",
     * or its mime type starts with "text" or "image" or equals one listed; everything else is
     * hidden, including an entry whose extension and mime type are both null. Example: mime
     * "application/pdf" with extension "pdf" is hidden, while mime "image/png" is visible.
     */
    public static boolean isHiddenFile(CloudFile cloudFile) {
        String fileExt = cloudFile.getExt();
        String fileType = cloudFile.getType();
        String fileMimeType = cloudFile.getMimeType();
        if (!(fileType != null && fileType.equals(DIR_CLOUD_FILE_TYPE))) {
            if ((fileExt != null && (fileExt.equals("m") || fileExt.equals("wl"))) ||
                    (fileMimeType != null && (fileMimeType.startsWith("text") || fileMimeType.startsWith("image")
                            || fileMimeType.equals(MATHEMATICA_CLOUD_FILE_TYPE)
                            || fileMimeType.equals("application/vnd.wolfram.notebook")
                            || fileMimeType.equals("application/vnd.wolfram.nb")
                            || fileMimeType.equals(FORM_CLOUD_FILE_TYPE)
                            || fileMimeType.equals("application/x-netcdf")
                            || fileMimeType.equals(SCHEDULED_TASK_CLOUD_FILE_TYPE)
                            || fileMimeType.equals(INSTANT_WEB_COMPUTATION_CLOUD_FILE_TYPE)
                            || fileMimeType.equals("application/vnd.wolfram.expression.formpage")
                            || fileMimeType.equals(CDF_HTML_CLOUD_FILE_TYPE)))) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public void calculateDefaultIconDimensions() {
    }

    /**
     * With hidden files off, visible entries are copied into a new list and the caller's list is
     * left untouched. With them on, the caller's list itself is kept, so later changes to it show
     * in the adapter. Returns whichever list the adapter now uses; getCount needs this to have
     * been called first.
     */
    public List<CloudFile> setCloudFilesList(List<CloudFile> cloudFilesList) {
        if (!mWolframCloudApplication.isShowHiddenFiles()) {
            mCloudFilesList = new ArrayList<>();
            for (int i = 0; i < cloudFilesList.size(); i++) {
                CloudFile cloudFile = cloudFilesList.get(i);
                if (!isHiddenFile(cloudFile)) {
                    mCloudFilesList.add(cloudFile);
                }
            }
        } else {
            mCloudFilesList = cloudFilesList;
        }
        return mCloudFilesList;
    }

    /* Return type of View depending on cloudFile type. This method is used to
     * create an instance of view based on view type
	 */
    public int returnViewType(int position) {
        // Tests run in order and the first match wins: directory, notebook, form, then the
        // "Scheduled Task" user-defined type, else the general type. So a directory entry gets
        // DIR_VIEW_TYPE even if a later test would also match it.
        CloudFile cloudFile = mCloudFilesList.get(position);
        String cloudFileType = cloudFile.getType();
        String cloudFileUserDefinedType =
                WolframCloudContentActivity.getCloudFileUserDefinedType(cloudFile);

        return
                (cloudFileType != null && cloudFileType.equals(DIR_CLOUD_FILE_TYPE)) ? DIR_VIEW_TYPE :
                        WolframCloudContentActivity.isNotebook(cloudFile) ? NOTEBOOK_VIEW_TYPE :
                                WolframCloudContentActivity.isForm(cloudFile) ? FORM_VIEW_TYPE :
                                        cloudFileUserDefinedType.equals("Scheduled Task") ? SCHEDULED_TASK_VIEW_TYPE :
                                                GENERAL_CLOUD_OBJECT_VIEW_TYPE;
    }

    /**
     * Drops the snapshot so the next filter pass works from whatever list is current, such as a
     * newly loaded folder.
     */
    public void resetOrigCloudFilesList() {
        mOrigCloudFilesList = null;
    }


    @Override
    public int getCount() {
        return mCloudFilesList.size();
    }

    /**
     * Lets the framework keep a separate pool of recycled rows per view type; the value comes
     * straight from returnViewType.
     */
    @Override
    public int getItemViewType(int position) {
        return returnViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return NO_OF_ITEM_TYPES;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    /**
     * Reuses a recycled row only when its layout matches the current mode. Otherwise it inflates
     * the grid or list row and stores a new holder in the view's tag, then binds the entry at this
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GridContentViewHolder gridContentViewHolder = null;
        if (convertView != null) {
            // The tag is a GridContentViewHolder because every row inflated below is given one
            // before it is returned.
            gridContentViewHolder = (GridContentViewHolder) convertView.getTag();
            // A recycled row of the other layout type (grid vs list) cannot be reused
            if (((gridContentViewHolder.listDirArrowView != null) && (mWolframCloudContentFragment.isGridView)) ||
                    ((gridContentViewHolder.listDirArrowView == null) && (!mWolframCloudContentFragment.isGridView))) {
                // The arrow view tells the two layouts apart: present marks a list row, absent a
                // grid row; clearing convertView forces a fresh inflate.
                convertView = null;
            }
        }
        if (convertView == null) {
            if (mWolframCloudContentFragment.isGridView) {
                // attachToRoot is false, so the parent supplies layout params while the adapter
                // view does the actual attaching.
                convertView = mLayoutInflater.inflate(R.layout.grid_view_cloud_content_row, parent, false);
            } else {
                convertView = mLayoutInflater.inflate(R.layout.list_view_cloud_content_row, parent, false);
            }
            gridContentViewHolder = new GridContentViewHolder(convertView);
            convertView.setTag(gridContentViewHolder);
        }
        gridContentViewHolder.setViewContent(position);
        return convertView;
    }

    /**
     * Caches a row's child views. Any of them can be null when the inflated layout lacks that id,
     * which is why setViewContent checks each one. Each holder owns one Glide target, so a new
     * load on a reused row replaces the earlier one.
     */
    public class GridContentViewHolder {
        ImageView cloudFileIconView;
        TextView cloudFileNameView;
        TextView cloudFileOwnerView;
        TextView cloudFileTypeView;
        TextView cloudFileLastModifiedDateView;
        ImageView listDirArrowView;
        /**
         * Receives the icon load: placeholder and error drawables get the standard padding, while
         * a loaded bitmap gets zero padding so it fills the view.
         */
        private SimpleTarget<Bitmap> mGlideSimpleTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                setCloudFileIconAndPadding(placeholder);
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                cloudFileIconView.setPadding(0, 0, 0, 0);
                cloudFileIconView.setImageBitmap(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                setCloudFileIconAndPadding(errorDrawable);
            }
        };
        /**
         * Returning false from both callbacks lets Glide go on to call the target's own
         * onResourceReady and onLoadFailed.
         */
        private RequestListener<Bitmap> mGlideRequestListener = new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource,
                                           Object model,
                                           Target<Bitmap> target,
                                           DataSource dataSource,
                                           boolean isFirstResource) {
                return false;
            }
        };

        GridContentViewHolder(View view) {
            cloudFileIconView = view.findViewById(R.id.cloudfile_icon_view);
            cloudFileNameView = view.findViewById(R.id.cloudfile_name_view);
            cloudFileOwnerView = view.findViewById(R.id.cloudfile_owner_view);
            cloudFileTypeView = view.findViewById(R.id.cloudfile_type_view);
            cloudFileLastModifiedDateView = view.findViewById(R.id.cloudfile_last_modified_date_view);
            listDirArrowView = view.findViewById(R.id.list_dir_arrow_view);
        }

        /**
         * Reads the padding through getActivity(), so it needs the fragment to be attached when
         * rows are bound.
         */
        private void setCloudFileIconViewPadding() {
            int iconPadding = (int) mWolframCloudContentFragment.getActivity().getResources().
                    getDimension(R.dimen.grid_view_cloud_content_row_icon_view_padding);
            cloudFileIconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        }

        private void setCloudFileIconAndPadding(Drawable drawable) {
            setCloudFileIconViewPadding();
            cloudFileIconView.setImageDrawable(drawable);
        }

        /**
         * Binds the entry at position in mCloudFilesList; the icon style follows isGridView as it
         * is at bind time, not at inflate time.
         */
        void setViewContent(int position) {
            CloudFile cloudFile = mCloudFilesList.get(position);
            String filename = cloudFile.getTitle();

            /* Setting Icons */
            if (cloudFileIconView != null) {
                if (mWolframCloudContentFragment.isGridView) {
                    setGridViewIcons(cloudFile);
                } else {
                    setListViewIcons(cloudFile);
                }
            }

            if (cloudFileNameView != null) {
                cloudFileNameView.setText(filename);
            }

            if (cloudFileTypeView != null) {
                cloudFileTypeView.setText(WolframCloudContentActivity.getCloudFileUserDefinedType(cloudFile));
            }

            if (cloudFileLastModifiedDateView != null) {
                // The fragment parses the stored timestamp, and it is shown in the device locale's
                // default date-time style.
                Date date = WolframCloudContentFragment.parseDate(cloudFile.getLastModified());
                String formattedDate = DateFormat.getDateTimeInstance().format(date);
                cloudFileLastModifiedDateView.setText(formattedDate);
            }

            if (cloudFileOwnerView != null) {
                cloudFileOwnerView.setText(cloudFile.getOwner());
            }
        }

        //Setting the icon images in Grid View
        private void setGridViewIcons(CloudFile cloudFile) {
            ViewCompat.setElevation(cloudFileIconView, mWolframCloudContentFragment.getActivity().getResources().
                    getDimension(R.dimen.grid_view_cloud_content_row_icon_view_elevation));
            String wolframCloudUrl = mWolframCloudApplication.getWolframCloudUrl();
            String cloudObjectId = cloudFile.getUuId();
            // The URLs are built by plain concatenation, so the cloud URL must end with "/". For
            // an object id "abc", the grid icon is the base followed by "objects/abc/icon/IOS".
            String gridIosIconUrl = wolframCloudUrl + "objects/" + cloudObjectId + "/icon/IOS";
            String listFileBrowserIconUrl = wolframCloudUrl + "objects/" + cloudObjectId + "/icon/FileBrowser";

            String cloudFileIconUrl = mWolframCloudContentFragment.isGridView ?
                    gridIosIconUrl : //Grid IOS Icon
                    listFileBrowserIconUrl;  //List FileBrowser icon

            // The same default drawable serves as placeholder, error image and fallback for a null
            // URL.
            int cloudFileDefaultIconDrawableId = R.drawable.notebook_icon_grid;

            // Folders get a local icon and make no network request.
            if (cloudFile.getType() != null && cloudFile.getType().equals(DIR_CLOUD_FILE_TYPE)) {
                setCloudFileIconAndPadding(getDrawable(mWolframCloudContentFragment.getActivity(), R.drawable.folder_icon_grid));
            } else {
                // The load is bound to the fragment's lifecycle. Calling into() with the holder's
                // single target cancels any load still pending from the row's earlier binding, so
                // a stale icon cannot land on a reused row.
                GlideApp
                        .with(mWolframCloudContentFragment)
                        .asBitmap()
                        .load(cloudFileIconUrl)
                        .listener(mGlideRequestListener)
                        .placeholder(cloudFileDefaultIconDrawableId)
                        .error(cloudFileDefaultIconDrawableId)
                        .fallback(cloudFileDefaultIconDrawableId)
                        .into(mGlideSimpleTarget);
            }
        }

        //Setting the icon images in List View
        private void setListViewIcons(CloudFile cloudFile) {
            // List icons are chosen locally with no network load, in order: folder, form, the
            // "Instant API" mime string, else the notebook icon.
            if (cloudFile.getType() != null && cloudFile.getType().equals(DIR_CLOUD_FILE_TYPE)) {
                cloudFileIconView.setImageDrawable(getDrawable(mWolframCloudContentFragment.getActivity(), R.drawable.folder_icon_list));
            } else if (WolframCloudContentActivity.isForm(cloudFile)) {
                cloudFileIconView.setImageDrawable(getDrawable(mWolframCloudContentFragment.getActivity(), R.drawable.form_list_icon));
            } else if (cloudFile.getMimeType() != null && cloudFile.getMimeType().equals("Instant API")) {
                cloudFileIconView.setImageDrawable(getDrawable(mWolframCloudContentFragment.getActivity(), R.drawable.api_icon_list));
            } else {
                cloudFileIconView.setImageDrawable(getDrawable(mWolframCloudContentFragment.getActivity(), R.drawable.notebook_icon_list));
            }
        }
    }

    /*
     * This getFilter() is used with the Filter Interface method definitions
     * for searching and filtering using a query string
     */
    public Filter getFilter() {
        // Android runs performFiltering on a worker thread and publishResults on the UI thread.
        return new Filter() {

            //Performs the Text Search and filtering
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<CloudFile> filteredCloudFilesList = new ArrayList<>();

                // The first pass snapshots the current list, so later queries search the full set
                // rather than a previous result.
                if (mOrigCloudFilesList == null) {
                    mOrigCloudFilesList = mCloudFilesList;
                }

                for (int i = 0; i < mOrigCloudFilesList.size(); i++) {
                    CloudFile cloudFile = mOrigCloudFilesList.get(i);

                    // Entries with a null title never match.
                    if (cloudFile.getTitle() != null) {
                        // Matching is a substring test on the lower-cased title; an empty
                        // constraint matches every titled entry.
                        if (cloudFile.getTitle().toLowerCase().contains(constraint)) {
                            filteredCloudFilesList.add(cloudFile);
                        }
                    }

                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredCloudFilesList;
                return filterResults;
            }

            //Notify adapter on change in dataset
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // When hasSearchQuery is set, this publish skips updating the fragment and clears
                // the flag, so the next publish goes through. Otherwise the fragment gets the
                // filtered list together with its current URL list.
                if (!mWolframCloudContentFragment.hasSearchQuery) {
                    mWolframCloudContentFragment.updateAdapter((List<CloudFile>) results.values,
                            mWolframCloudContentFragment.getUrlList());
                } else {
                    mWolframCloudContentFragment.hasSearchQuery = false;
                }
                notifyDataSetChanged();
            }
        };
    }
}
