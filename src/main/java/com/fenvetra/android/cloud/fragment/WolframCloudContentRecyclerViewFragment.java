package com.fenvetra.android.cloud.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.notebook.bridge.CloudTaskCallback;
import app.cloud.connection.WolframCloudConnection;
import app.cloud.content.GridCloudFileItem;
import app.cloud.content.ListCloudFileItem;
import app.cloud.content.SortSpinnerAdapter;
import app.cloud.task.ConnectionCheckTask;
import cloud.ui.AccountFragment;
import cloud.ui.EmptyViewUpdateListener;
import cloud.ui.SingleSpanSizeLookup;
import cloud.ui.SortOrderSelectedListener;
import cloud.ui.ContentItemClickListener;
import cloud.ui.ListViewClickListener;
import cloud.ui.GridViewClickListener;
import cloud.ui.SwipeRefreshListener;
import app.util.AppUtils;

import com.fenvetra.android.cloud.JsonUtil;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.data.CloudContentState;
import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.data.CloudFilesListTitle;
import com.fenvetra.android.cloud.view.GeneralSwipeRefreshLayout;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.SelectableAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class WolframCloudContentRecyclerViewFragment extends Fragment
		implements SwipeRefreshLayout.OnRefreshListener, CloudTaskCallback, SearchView.OnQueryTextListener
{
	// Placeholder listings shown at the top level of the navigation sections.
	private static final String HOME_AND_UNNAMED_FOLDER_RESPONSE =
			"{\"directoryListing\":[{\"name\":\"Home\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":10},{\"name\":\"Unnamed Cloud Objects\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":0},{\"name\":\"Shared with You\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":5}]}";
	private static final String INSTANT_FOLDER_RESPONSE =
			"{\"directoryListing\":[{\"name\":\"Instant APIs\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":1},{\"name\":\"Instant Web Computations\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":2},{\"name\":\"Instant Web Forms\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":3},{\"name\":\"Published Pages\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":6},{\"name\":\"Scheduled Tasks\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":7},{\"name\":\"Automated Reports\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":8}]}";
	private static final String REPORT_FOLDERS_RESPONSE =
			"{\"directoryListing\":[{\"name\":\"Report Templates\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":9},{\"name\":\"Scheduled Tasks\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"x-files-api-category\":7}]}";

	public WolframCloudApplication cloudApp = WolframCloudApplication.instance;

	public WolframCloudContentActivity activity;
	public View rootView;
	public RecyclerView recyclerView;
	public FlexibleAdapter<IFlexible> adapter;
	public List<IFlexible> flexibleItems;
	public View loadingLayout;
	public TextView loadingTextView;
	public ProgressBar progressBar;
	public ImageView emptyImageView;
	public ImageView listViewButton;
	public ImageView gridViewButton;
	public View headerView;
	public Spinner sortSpinner;
	public GeneralSwipeRefreshLayout swipeRefreshLayout;
	public SearchView searchView;
	public MenuItem searchMenuItem;

	public SmoothScrollLinearLayoutManager linearLayoutManager;
	public SmoothScrollGridLayoutManager gridLayoutManager;

	public boolean isGridView;
	public boolean refreshing;
	public boolean restoringState;
	public boolean keepQueryOnCollapse;
	public boolean searchPending;
	public boolean sessionErrorShown;

	public String searchQuery;

	public int contentType;

	// Files and folders currently shown in the listview. These are paired with the urlList.
	public List<CloudFile> cloudFiles;

	// Urls of files and folders currently shown in the listview.
	public List<String> urlList;

	public static final int DEFAULT_SORT = 0;


	public WolframCloudContentRecyclerViewFragment()
	{
		super();
	}


	/**
	 * A login (the session renewal) keeps the renewed connection and reloads. A logout always
	 * returns to the login screen.
	 */
	@Override
	public void onConnectionChecked(WolframCloudConnection connection, boolean loggedIn)
	{
		if (loggedIn)
		{
			// Keep the connection in the application.
			cloudApp.cloudService = connection;

			activity.fetchAccountName(false);

			// After login, set contentType.
			contentType = activity.checkedNavIndex;

			// Load up initial listing.
			loadInitialListing();
		}
		else
		{
			returnToLogin();
		}
	}


	public final String encodeSessionToken(String token)
	{
		byte[] webPageUrlBytes = cloudApp.loadPngResource(R.drawable.folder_published_icon_grid);
		String salt = cloudApp.md5Hex(webPageUrlBytes);
		byte[] encodedBytes = cloudApp.parseBytes(token);
		byte[] saltBytes = salt.getBytes();
		byte[] saltedBytes = cloudApp.xorBytes(encodedBytes, saltBytes);
		return new String(saltedBytes, StandardCharsets.UTF_8);
	}


	public void returnToLogin()
	{
		encodeSessionToken(cloudApp.consumerKey);
		AccountFragment.finishAndReturnToLogin(
				new CloudContentState(urlList, activity.currentTitle, activity.checkedNavIndex), activity, 11);
	}


	@Override
	public void onFetchStarted()
	{
		if (!refreshing && !isInFolder())
		{
			showLoading();
		}
	}


	@Override
	public void onResponsesFetched(List<String> listings, List<String> requestedUrls)
	{
		if (activity == null)
		{
			return;
		}
		// While in a folder, the last title is dropped before the new one is added below.
		if (isInFolder() && activity.titleList.size() >= 1)
		{
			activity.titleList.remove(activity.titleList.size() - 1);
		}
		// A result for a url list other than the current one is ignored, so a late response from
		// an earlier load does not replace the shown listing.
		if (urlList.equals(requestedUrls))
		{
			List<CloudFilesListTitle> titleFilesList = activity.titleList;
			cloudFiles = new ArrayList<>();

			CloudFilesListTitle newTitle = null;

			List<String> prevUrlList = null;

			try
			{
				// Empty listing.
				if (listings.size() == 1 && listings.get(0).equals(""))
				{
					newTitle = new CloudFilesListTitle(urlList, activity.currentTitle, cloudFiles, "");
					showEmptyMessage(titleFilesList);
				}
				// The server session has expired.
				else if (!sessionErrorShown && (listings.size() == 1) && listings.get(0).equals(cloudApp.getString(R.string.server_session_expired_error_message)))
				{
					// Only try to renew the session once.
					sessionErrorShown = true;

					// Start a request to renew the session.
					startCloudRequest(this);
				}
				else
				{
					// Each position of listings holds the listing of the url at the same index in
					// urlList, or is parsed against "" when urlList is empty. An index missing from
					// urlList throws and ends in the catch block below.
					for (int i = 0; i < listings.size(); i++)
					{
						String listing = listings.get(i);
						String url;

						if (urlList.size() == 0)
						{
							url = "";
						}
						else
						{
							url = urlList.get(i);
						}
						cloudFiles.addAll(JsonUtil.parseCloudFileList(listing, url));

						// Removes at most one trash folder per listing. The break also stops the
						// loop right after the removal, so the for-each never continues over a
						// changed list. The match uses the path after its first slash, and the
						// file must be a folder.
						for (CloudFile file : cloudFiles)
						{
							String fileName = file.getPath();
							if (fileName != null && fileName.contains("/"))
							{
								fileName = fileName.substring(fileName.indexOf("/") + 1);
							}
							boolean isTrashBin = (fileName != null && fileName.equals("trash")
									&& isDirectory(file));
							if (isTrashBin)
							{
								cloudFiles.remove(file);
								break;
							}
						}

					}
					newTitle = new CloudFilesListTitle(urlList, activity.currentTitle, cloudFiles, "");

					// True when the list is empty or every file in it is hidden; then the empty message is shown instead of the list.
					boolean allFilesHidden = hasNoVisibleFiles(cloudFiles);

					if (allFilesHidden)
					{
						showEmptyMessage(titleFilesList);
					}

					if (!allFilesHidden)
					{
						hideLoading();
						// The list shows only the files the setting lets through; the title keeps them all.
						cloudFiles = filterHidden(cloudFiles);

						if (refreshing)
						{
							// Removing refresh clicked title and replace with new one.
							if (titleFilesList.size() >= 1)
							{
								titleFilesList.remove(titleFilesList.size() - 1);
							}
							applySortOrder(sortSpinner.getSelectedItemPosition());

							applySearchQuery(searchQuery);
						}
						else
						{
							int sortType = cloudApp.sortType;
							// When the spinner shows a different sort, only its selection is
							// changed. applySortOrder runs here only when the two already match.
							int spinnerPosition = getSortType();
							if (spinnerPosition != sortType)
							{
								sortSpinner.setSelection(sortType);
							}
							else
							{
								applySortOrder(sortType);
							}

							// Search while restoring from saved state.
							if (restoringState)
							{
								applySearchQuery(searchQuery);
								restoringState = false;
							}
						}
						sortFiles(cloudApp.sortType, newTitle.cloudFilesList);
					}
				}

				if ((titleFilesList.size() > 0) && (titleFilesList.get(titleFilesList.size() - 1) != null))
				{
					prevUrlList = titleFilesList.get(titleFilesList.size() - 1).urlList;
				}

				// A title is appended unless the last title already holds this url list, which
				// keeps repeated loads of one folder from stacking titles.
				if ((titleFilesList.size() == 0)
					|| (prevUrlList == null)
					|| !prevUrlList.equals(urlList)
					|| !requestedUrls.equals(urlList))
				{
					titleFilesList.add(newTitle);
				}

				if (refreshing)
				{
					swipeRefreshLayout.setRefreshing(false);
					refreshing = false;
				}
			}
			catch (Exception e)
			{
				AppUtils.logError("WolframCloudConnection Reading JSON Exception: ", e, "Wolfram Cloud");

				// Add an element to the titleList so it matches cellList
				activity.pushEmptyTitle();
				hideLoading();
				WolframCloudContentActivity.showErrorDialog(activity.getSupportFragmentManager(), false);
			}
		}
	}


	public final boolean isRootUrl(String url)
	{
		if (url != null)
		{
			return (url.equals(
					HOME_AND_UNNAMED_FOLDER_RESPONSE) || url
							.equals(INSTANT_FOLDER_RESPONSE) || url.equals(
						REPORT_FOLDERS_RESPONSE));
		}
		else
		{
			return false;
		}
	}


	public final boolean isInFolder()
	{
		CloudFile selectedFile = null;
		if (activity != null)
		{
			selectedFile = activity.selectedFile;
		}

		return isDirectory(selectedFile);
	}


	public static boolean isDirectory(CloudFile file)
	{
		return (file != null) && (
				(file.getType() != null && file.getType().equals("dir")) || (file
						.getMimeType() != null && file.getMimeType().equals("inode/directory")));
	}


	/**
	 * Clears the flag, so a later expired session can again trigger one renewal request.
	 */
	@Override
	public void onResume()
	{
		this.sessionErrorShown = false;
		super.onResume();
	}


	/**
	 * The first text change after a collapse or creation only sets searchPending, and filtering
	 * starts with the next change. Nothing happens unless the adapter exists and the lowered query
	 * is a new filter.
	 */
	@Override
	public boolean onQueryTextChange(String query)
	{
		String formattedQuery = query.toLowerCase();

		if (adapter != null && adapter.hasNewFilter(formattedQuery))
		{
			if (searchPending)
			{
				searchQuery = formattedQuery;
				if (TextUtils.isEmpty(formattedQuery))
				{
					scheduleFilter("");
				}
				else
				{
					scheduleFilter(formattedQuery);
				}
			}
			else
			{
				searchPending = true;
			}
		}

		return true; // To prevent default implementation after the listener.
	}


	@Override
	public boolean onQueryTextSubmit(String query)
	{
		return false;
	}


	public void setContentFiles(List<CloudFile> cloudFileList, List<String> urlList_)
	{
		urlList = new ArrayList<>(urlList_);
		cloudFiles = filterHidden(cloudFileList);
		rebuildAdapter(false);
	}


	/**
	 * Resetting searchPending means the next text change only arms the search again. Nothing
	 * happens without a menu item.
	 */
	public void collapseSearch(boolean keepQuery)
	{
		if (searchMenuItem != null)
		{
			this.keepQueryOnCollapse = keepQuery;
			this.searchPending = false;
			searchMenuItem.collapseActionView();
		}
	}


	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Any AppCompatActivity context is cast to WolframCloudContentActivity. Other contexts
		// leave activity unchanged.
		if (context instanceof AppCompatActivity)
		{
			activity = (WolframCloudContentActivity) context;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.cloud_content_recycler_view_frag, container, false);
		return rootView;
	}

	/**
	 * Start an asynchronous connection task with the stored username and password.
	 *
	 * @param fragment The fragment calling this
	 */
	public static void startCloudRequest(Fragment fragment)
	{
		WolframCloudApplication app = WolframCloudApplication.instance;
		String username = app.username;
		String password = app.password;
		// No request is made until both the username and the password are known.
		if (username != null && password != null)
		{
			new ConnectionCheckTask(fragment, username, password).execute();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		swipeRefreshLayout = rootView.findViewById(R.id.swr_layout_cloud_content_frag);

		// Place the progress spinner between a start offset of 0 and the current end offset.
		int end = swipeRefreshLayout.getProgressViewEndOffset();
		swipeRefreshLayout.setProgressViewOffset(false, 0, end);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setOnChildScrollUpListener(new SwipeRefreshListener(this));
		swipeRefreshLayout.setColorSchemeResources(R.color.swipeToRefreshLayout_color, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		activity = (WolframCloudContentActivity) getActivity();

		loadingLayout = rootView.findViewById(R.id.loading_content_progressbar_layout);
		progressBar = rootView.findViewById(R.id.loading_content_progressbar_view);
		emptyImageView = rootView.findViewById(R.id.empty_notebook_view);
		loadingTextView = rootView.findViewById(R.id.loading_content_view);
		headerView = rootView.findViewById(R.id.list_view_cloud_content_header_view);
		if (headerView != null)
		{
			headerView.setVisibility(View.GONE);
		}
		gridViewButton = rootView.findViewById(R.id.grid_view_button);
		gridViewButton.setOnClickListener(new GridViewClickListener(this));
		listViewButton = rootView.findViewById(R.id.list_view_button);
		listViewButton.setOnClickListener(new ListViewClickListener(this));

		sortSpinner = rootView.findViewById(R.id.sort_view_dropdown);
		sortSpinner.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.sort_grid_list_bar_sort_view_dropdown_downwardArrowColor),
				PorterDuff.Mode.SRC_ATOP);
		Resources resources = activity.getResources();
		String[] sortChoices = resources.getStringArray(R.array.sort_view_dropdown_choices);
		SortSpinnerAdapter sortSpinnerAdapter =
				new SortSpinnerAdapter(activity, R.layout.sort_view_dropdown_spinner_item, R.id.spinner_item_label,
						sortChoices);
		sortSpinner.setAdapter(sortSpinnerAdapter);
		sortSpinner.setOnItemSelectedListener(new SortOrderSelectedListener(this));

		recyclerView = rootView.findViewById(R.id.cloud_content_recycler_view);

		// restoringState makes the next successful listing reapply the saved query once.
		if (savedInstanceState != null)
		{
			restoringState = true;
			String title = savedInstanceState.getString("TITLE_ACTION_BAR");
			activity.setTitle(title);
			activity.currentTitle = title;

			urlList = (ArrayList<String>) savedInstanceState.getSerializable("URL_LIST");
			searchQuery = savedInstanceState.getString("QUERY");
			isGridView = savedInstanceState.getBoolean("IS_GRID_VIEW");
			contentType = activity.checkedNavIndex;
		}
		else
		{
			isGridView = true;
		}

		loadInitialListing();
		updateLayoutManager();
	}


	public final void updateLayoutManager()
	{
		boolean isList = !isGridView;
		gridViewButton.setEnabled(isList);
		listViewButton.setEnabled(isGridView);

		if (isGridView)
		{
			if (gridLayoutManager == null)
			{
				gridLayoutManager = new SmoothScrollGridLayoutManager(cloudApp, getColumnCount());
				gridLayoutManager.setSpanSizeLookup(new SingleSpanSizeLookup(this));
			}
			if (headerView != null)
			{
				boolean isTablet = cloudApp.getResources().getBoolean(R.bool.istablet);
				if (isTablet)
				{
					headerView.setVisibility(View.GONE);
				}
			}
			// The sides get the same padding that getColumnCount subtracts twice, so the columns
			// fit the remaining width. The top has no padding.
			recyclerView.setBackgroundColor(Color.TRANSPARENT);
			int padding = ((int) getResources().getDimension(R.dimen.function_templates_recycler_view_paddingStartEnd));
			recyclerView.setPadding(padding, 0, padding, padding);
			recyclerView.setLayoutManager(gridLayoutManager);
		}
		else
		{

			if (linearLayoutManager == null)
			{
				linearLayoutManager = new SmoothScrollLinearLayoutManager(activity);
			}
			if (headerView != null)
			{
				boolean isTablet = cloudApp.getResources().getBoolean(R.bool.istablet);
				if (isTablet)
				{
					headerView.setVisibility(View.VISIBLE);
				}
			}
			recyclerView.setBackgroundColor(Color.WHITE);
			recyclerView.setPadding(0, 0, 0, 0);
			recyclerView.setLayoutManager(linearLayoutManager);
		}
	}


	/**
	 * Returns a column count, which is used as the second constructor argument of
	 * SmoothScrollGridLayoutManager. For example, a 1080 px display with 16 px side
	 * padding leaves 1048 px. With a 200 px sample cell that gives 5 columns. On a tablet the
	 * fitted count is capped at 8 in portrait or 12 in landscape.
	 */
	private int getColumnCount()
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int displayWidth = size.x;
		float sideMargins =
				getResources().getDimension(R.dimen.function_templates_recycler_view_paddingStartEnd) * 2.0F;
		int fullWidth = (int) (displayWidth - sideMargins);

		LayoutInflater inflater = LayoutInflater.from(cloudApp);
		View sampleContentView = inflater.inflate(R.layout.grid_view_cloud_content_row, null);

		ImageView sampleIconView = sampleContentView.findViewById(R.id.cloudfile_icon_view);
		sampleIconView.setImageDrawable(ContextCompat.getDrawable(cloudApp, R.drawable.notebook_icon_grid));
		int padding = (int) cloudApp.getResources()
				.getDimension(R.dimen.grid_view_cloud_content_row_icon_view_padding);
		sampleIconView.setPadding(padding, padding, padding, padding);
		TextView sampleNameView = sampleContentView.findViewById(R.id.cloudfile_name_view);
		sampleNameView.setText(R.string.sample_cloud_file_name);

		// Measure with unspecified width and height.
		sampleContentView.measure(0, 0);
		int cellWidth = sampleContentView.getMeasuredWidth();

		int columns;
		if (cellWidth <= 0)
		{
			columns = 1;
		}
		else
		{
			// There must be room for at least one column

			columns = Math.max(1, fullWidth / cellWidth);
			if (cloudApp.isTabletDevice())
			{
				boolean inPortrait = (cloudApp.getResources().getConfiguration().orientation ==
						Configuration.ORIENTATION_PORTRAIT);
				int maxColumns = inPortrait ? 8 : 12;
				columns = Math.min(columns, maxColumns);
			}
		}
		return columns;
	}


	/**
	 * urlList must be non-null. An empty urlList loads a placeholder only for content types 2, 3
	 * and 5; any other type leaves the list unloaded.
	 */
	public final void loadInitialListing()
	{
		// Load the top level if urlList is empty or already holds a top level listing.
		if ((urlList.size() == 0) || isRootUrl(urlList.get(0)))
		{
			switch (contentType)
			{
				case 2:
					urlList = new ArrayList<String>()
					{
						private static final long serialVersionUID = -5866929050089701372L;

						{
							add(HOME_AND_UNNAMED_FOLDER_RESPONSE);
						}
					};
					reloadUrls(urlList);
					break;
				case 3:
					urlList = new ArrayList<String>()
					{
						private static final long serialVersionUID = 4133823060074146674L;

						{
							add(INSTANT_FOLDER_RESPONSE);
						}
					};
					reloadUrls(urlList);
					break;
				case 5:
					urlList = new ArrayList<String>()
					{
						private static final long serialVersionUID = -8552303846606791695L;

						{
							add(REPORT_FOLDERS_RESPONSE);
						}
					};
					reloadUrls(urlList);
					break;
			}
		}
		else
		{
			// Close the server error dialog and load from urls.
			// Fragment manager is sometimes null.
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			if (fragmentManager != null)
			{
				DialogFragment dialogFragment =
						(DialogFragment) fragmentManager
								.findFragmentByTag("CloudServerErrorDialogFragment");
				if (dialogFragment != null)
				{
					dialogFragment.dismiss();
				}
			}
			if (activity != null)
			{
				activity.loadTask = WolframCloudContentActivity.startLoadTask(urlList, this, activity.loadTask);
			}
		}
	}


	/**
	 * The placeholder JSON in urlList_ is passed as the listing itself, so each entry is
	 * parsed directly, and requestedUrls equals urlList. Callers pass the current urlList; otherwise the
	 * equality check in onResponsesFetched drops the result.
	 */
	public final void reloadUrls(List<String> urlList_)
	{
		// Cancel the previous load task and close the server error dialog.
		if (activity != null)
		{
			WolframCloudContentActivity.cancelTask(activity.loadTask);

			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			if (fragmentManager != null)
			{
				DialogFragment dialogFragment =
						(DialogFragment) fragmentManager
								.findFragmentByTag("CloudServerErrorDialogFragment");
				if (dialogFragment != null)
				{
					dialogFragment.dismiss();
				}
			}
		}
		// reload cellList. It should match urlList
		onResponsesFetched(urlList_, urlList_);
	}


	@Override
	public void onConnectionCheckStarted()
	{
		showLoading();
	}


	public final void applySortOrder(int option)
	{
		// With no files loaded, neither the stored sort type nor the list changes.
		if (cloudFiles != null)
		{
			// Change the sort type variable which determines what selection is shown in the dropdown spinner.
			// The sort types must match the cases of sortFiles().
			cloudApp.sortType = option;
			sortFiles(option, cloudFiles);
			rebuildAdapter(false);
		}
	}


	// Saves the state needed to restore the fragment, e.g. after configuration changes.
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		if (urlList != null)
		{
			savedInstanceState.putSerializable("URL_LIST", (Serializable) urlList);
		}
		if (searchView == null || searchView.isIconified())
		{
			List<CloudFilesListTitle> titlesList = activity.titleList;
			if (titlesList != null && titlesList.size() >= 1)
			{
				CloudFilesListTitle currentTitle = (CloudFilesListTitle) AppUtils.getOrNull(titlesList, 1);
				if (currentTitle != null)
				{
					savedInstanceState.putString("QUERY", currentTitle.searchQuery);
				}
			}
		}
		else
		{
			savedInstanceState.putString("QUERY", searchView.getQuery().toString());
		}
		if (activity != null && activity.getTitle() != null)
		{
			savedInstanceState.putString("TITLE_ACTION_BAR", activity.getTitle().toString());
		}
		savedInstanceState.putBoolean("IS_GRID_VIEW", isGridView);
		savedInstanceState.putInt("SORT_TYPE", getSortType());
	}


	public final int getSortType()
	{
		int sortType;
		int position = sortSpinner.getSelectedItemPosition();
		switch (position)
		{
			case 0:
				sortType = 0;
				break;
			case 1:
				sortType = 1;
				break;
			case 2:
				sortType = 2;
				break;
			case 3:
				sortType = 3;
				break;
			default:
				// The spinner reports -1 when nothing is selected. Positions 0 to 3 map to the
				// cases of sortFiles.
				sortType = -1;
		}
		return sortType;
	}


	public void showLoading()
	{
		clearItems();
		if (loadingLayout != null)
		{
			loadingLayout.setVisibility(View.VISIBLE);
		}
		if (progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
		if (loadingTextView != null)
		{
			loadingTextView.setText(cloudApp.getString(R.string.loading_content));
		}
		if (emptyImageView != null)
		{
			emptyImageView.setVisibility(View.GONE);
		}
	}


	public final void scheduleFilter(String query)
	{
		// No query now and none before: nothing to filter. The filter task copies the items in the
		// background and puts its copy back afterwards, undoing a rebuild made in between.
		if (!adapter.hasFilter() && TextUtils.isEmpty(query))
		{
			return;
		}
		// Set the filter text and filter the items after a short delay.
		adapter.setFilter(query);
		// Any earlier pending filter is removed before the new one is posted 200 ms later. Fast
		// typing therefore filters only once, after the last change.
		adapter.filterItems(200L);
	}


	public final List<CloudFile> sortFiles(int appliedSortType, List<CloudFile> fileList)
	{
		switch (appliedSortType)
		{
			case 0:
				// Sort the files from newest to oldest. Files without a parsable date come last, in their order.
				Collections.sort(fileList, new DateComparator());
				break;
			case 1:
				// Sort the files by name, ignoring case.
				Collections.sort(fileList, new NameComparator());
				break;
			case 2:
				// Sort the files by title, ignoring case.
				Collections.sort(fileList, new TitleComparator());
				break;
			case 3:
				// Sort the files by their type code.
				Collections.sort(fileList, new CategoryComparator());
				break;

		}
		return fileList;
	}


	/**
	 * Also assigns the cloudFiles field. Null input returns the current cloudFiles unchanged. When
	 * hidden files are shown, the same list instance is kept rather than copied.
	 */
	public final List<CloudFile> filterHidden(List<CloudFile> cloudFilesUnfiltered)
	{

		if (cloudFilesUnfiltered != null)
		{
			// Filter file extensions if the show hidden menu items is false.
			if (!cloudApp.showHiddenFiles)
			{
				cloudFiles = new ArrayList<>();
				for (int i = 0; i < cloudFilesUnfiltered.size(); i++)
				{
					CloudFile file = cloudFilesUnfiltered.get(i);
					if (!isHiddenFile(file))
					{
						cloudFiles.add(file);
					}
				}
			}
			else
			{
				cloudFiles = cloudFilesUnfiltered;
			}
		}
		return cloudFiles;
	}


	// True for files that are neither folders nor a type the app can show.
	public static boolean isHiddenFile(CloudFile file)
	{
		String ext = file.getExtension();
		String type = file.getMimeType();
		// Extensions m and wl, text and image types, and the listed Wolfram types stay visible. A
		// file with a null extension and a null type counts as hidden unless it is a
		// directory.
		return !isDirectory(file)
				&& (ext == null || (!ext.equals("m") && !ext.equals("wl")))
				&& (type == null || (!type.startsWith("text")
						&& !type.startsWith("image")
						&& !type.equals("application/mathematica")
						&& !type.equals("application/vnd.wolfram.notebook")
						&& !type.equals("application/vnd.wolfram.nb")
						&& !type.equals("application/vnd.wolfram.expression.form")
						&& !type.equals("application/x-netcdf")
						&& !type.equals("application/vnd.wolfram.expression.task")
						&& !type.equals("application/vnd.wolfram.expression.computation")
						&& !type.equals("application/vnd.wolfram.expression.formpage")
						&& !type.equals("application/vnd.wolfram.cloudcdf.html")));
	}


	/**
	 * The item ids depend only on position and the layout mode. Grid and list items differ, so
	 * switching modes needs a rebuild. A new adapter is made when build is true or none exists;
	 * otherwise the items are inserted into the existing one.
	 */
	public final void rebuildAdapter(boolean build)
	{
		clearItems();
		flexibleItems = new ArrayList<>();
		if (cloudFiles != null)
		{
			for (int i = 0; i < cloudFiles.size(); i++)
			{
				if (isGridView)
				{
					flexibleItems.add(
							new GridCloudFileItem("CLOUD_FILE_GRID_ITEM" + i,
									cloudFiles.get(i)));
				}
				else
				{
					flexibleItems.add(
							new ListCloudFileItem("CLOUD_FILE_LIST_ITEM" + i,
									cloudFiles.get(i)));
				}
			}
		}

		// A filtered adapter is replaced too: it filters again only for a changed query, and from
		// its own copy of the items taken before the rebuild.
		if (build || adapter == null || adapter.hasFilter())
		{
			adapter = new FlexibleAdapter<>(flexibleItems);

			adapter.setMode(SelectableAdapter.Mode.SINGLE);

			adapter.addListener(new EmptyViewUpdateListener(this));
			adapter.addListener(ContentItemClickListener.INSTANCE);
			recyclerView.setAdapter(adapter);
		}
		else if (flexibleItems != null && !flexibleItems.isEmpty())
		{
			// Insert the new items at the start of the adapter.
			adapter.addItems(0, flexibleItems);
		}

		// The current query is applied after every rebuild, so sorting or removing a file keeps
		// the list filtered.
		scheduleFilter(searchQuery);
	}


	public final void clearItems()
	{
		// Remove all items from the adapter while keeping the current files.

		List<CloudFile> currentFiles = null;

		if (cloudFiles != null)
		{
			currentFiles = new ArrayList<>(cloudFiles);
		}

		if (adapter != null)
		{
			// Items are removed from last to first, so the indexes still to be removed stay valid.
			for (int i = adapter.getItemCount() - 1; i >= 0; i--)
			{
				adapter.removeItem(i);
			}
		}

		cloudFiles = currentFiles;
	}


	public void applySearchQuery(String searchQuery_)
	{
		// A null or empty query leaves the search view as it is.
		if (searchView != null && searchQuery_ != null && !searchQuery_.equals(""))
		{
			searchView.setIconified(false);
			searchMenuItem.expandActionView();
			searchView.setQuery(searchQuery_, true);
			searchQuery = searchQuery_;
		}
	}


	public final void showEmptyMessage(List<CloudFilesListTitle> titleFilesList)
	{
		String message = "";
		clearItems();
		cloudFiles = filterHidden(cloudFiles);
		// Only a changed sort is selected: rebuildAdapter's clearItems ends here when it removes the
		// last item, and a selection call would rebuild inside that rebuild (items added twice).
		if (sortSpinner.getSelectedItemPosition() != cloudApp.sortType)
		{
			sortSpinner.setSelection(cloudApp.sortType);
		}

		// While refreshing, the last title belongs to the listing being reloaded and is not
		// counted. A refreshed top level therefore still gets the section message instead of the
		// folder message.
		int adjustedSize = refreshing ?
				titleFilesList.size() - 1 :
				titleFilesList.size();
		if (adjustedSize >= 1)
		{
			message = getString(R.string.no_files_folder);
		}
		else
		{
			switch (activity.checkedNavIndex)
			{
				case 0:
					message = activity.getString(R.string.no_recent);
					break;
				case 1:
				case 2:
					message = activity.getString(R.string.no_files);
					break;
				case 3:
					message = activity.getString(R.string.no_deployments);
					break;
				case 4:
					message = activity.getString(R.string.no_reports);
					break;
				case 5:
					message = activity.getString(R.string.no_resources_controllers);
					break;
				case 6:
					message = activity.getString(R.string.no_shared_by_you);
					break;
				case 7:
					message = activity.getString(R.string.no_shared_with_you);
					break;
				case 8:
					message = activity.getString(R.string.no_trash);
					break;
				case 11:
					message = activity.getString(R.string.no_favorites);
					break;
			}
		}
		loadingLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		loadingTextView.setText(message);
		// Navigation indexes without a case leave the message empty, and then no empty image is
		// shown.
		if (!message.equals(""))
		{
			emptyImageView.setVisibility(View.VISIBLE);
		}
	}


	public void hideLoading()
	{
		loadingLayout.setVisibility(View.GONE);
	}


	/**
	 * Only the first file with a matching uuid is removed. When added is false, the last entry of
	 * titleList must exist, since its file list is replaced.
	 */
	public void removeFileByUuid(String uuid, boolean searchViewShown, boolean added)
	{
		encodeSessionToken(cloudApp.consumerSecret);
		if (cloudFiles != null)
		{
			for (int i = 0; i < cloudFiles.size(); i++)
			{
				CloudFile file = cloudFiles.get(i);
				if (file.getUuid() != null && file.getUuid().equals(uuid))
				{
					cloudFiles.remove(file);
					rebuildAdapter(false);
					// When added is true, this empty list is passed to showEmptyMessage, which
					// then shows the section message.
					List<CloudFilesListTitle> titleFilesList = new ArrayList<>();
					if (!added)
					{
						titleFilesList = activity.titleList;
						titleFilesList.get(titleFilesList.size() - 1).cloudFilesList = cloudFiles;
					}
					if (hasNoVisibleFiles(cloudFiles))
					{
						showEmptyMessage(titleFilesList);
					}

					break;
				}
			}
		}
	}


	/**
	 * True when the list is empty, or when hidden files are not shown and every file is
	 * hidden. For example, three such files with showHiddenFiles false give true. Any
	 * non-empty list with showHiddenFiles true gives false.
	 */
	public boolean hasNoVisibleFiles(List<CloudFile> cloudFiles)
	{

		int filesSize = cloudFiles.size();
		if (filesSize == 0)
		{
			return true;
		}
		else
		{
			if (cloudApp.showHiddenFiles || (cloudFiles.size() == 0))
			{
				return false;
			}
			else
			{
				int fileCount = cloudFiles.size();
				List<CloudFile> hiddenList = new ArrayList<>();
				for (int i = 0; i < cloudFiles.size(); i++)
				{
					CloudFile file = cloudFiles.get(i);
					if (isHiddenFile(file))
					{
						hiddenList.add(file);
					}
				}

				return fileCount == hiddenList.size();
			}
		}
	}


	@Override
	public void onRefresh()
	{
		if (cloudApp.isNetworkConnected())
		{
			refreshing = true;

			// urlList must be non-empty. At the top level the placeholders cannot change, so the
			// refresh is ended at once.
			if (isRootUrl(urlList.get(0)))
			{
				swipeRefreshLayout.setRefreshing(false);
				refreshing = false;
			}
			else
			{
				if (isInFolder())
				{
					// The extra title is there because onResponsesFetched drops the last title
					// while in a folder.
					activity.pushEmptyTitle();
				}
				loadInitialListing();
				collapseSearch(false);
			}
		}
		else
		{
			// Show the connection error dialog.
			WolframCloudContentActivity.showErrorDialog(activity.getSupportFragmentManager(), true);
			swipeRefreshLayout.setRefreshing(false);
			refreshing = false;
		}
	}


	/**
	 * First tries the format that Date.toString produces, in the US locale, then falls back to
	 * parseIsoDate. Any failure in either step gives null, and null input gives null. A new
	 * SimpleDateFormat is built on each call, so no instance is shared between callers.
	 */
	public static Date parseDate(String dateText)
	{
		SimpleDateFormat converter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

		Date returnDate = null;
		if (dateText != null)
		{
			try
			{
				returnDate = converter.parse(dateText);
			}
			catch (ParseException e)
			{
			}
		}

		if (returnDate == null)
		{
			if (dateText != null)
			{
				try
				{
					Temporal parsedDate = parseIsoDate(dateText);

					if (parsedDate instanceof LocalDate)
					{
						// A date alone becomes midnight of that day, via its yyyy-MM-dd text.
						returnDate = java.sql.Date.valueOf(String.valueOf(parsedDate));
					}
					else if (parsedDate instanceof LocalDateTime)
					{
						LocalDateTime dateTime = (LocalDateTime) parsedDate;
						// A date-time without an offset is taken in the system default zone, so
						// the same string can give different instants on different devices.
						Instant instant = dateTime.atZone(ZoneId.systemDefault()).toInstant();
						returnDate = Date.from(instant);
					}
					else
					{
						// The remaining results are Instant or ZonedDateTime, and Instant.from
						// accepts both.
						returnDate = Date.from(Instant.from(parsedDate));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return returnDate;
	}


	/**
	 * Returns an Instant for bare digits, a LocalDate for a date alone, a ZonedDateTime when Z or
	 * an offset is given, and otherwise a LocalDateTime. Input that does not match, or has
	 * out-of-range fields, throws.
	 */
	public static Temporal parseIsoDate(String arg)
	{
		Temporal res;
		DateTimeFormatter formatter = null;

		// YYYYMMDDTHHmmss.SSSSSSSSSZ
		Pattern p = Pattern.compile(
				"(?:(\\d{9,})|(\\d{4})(?:-?(\\d{3})|(-?)W(\\d{2})(?:\\4(\\d))?|(-?)(\\d{2})\\7(\\d{2}))(?:T(\\d{2})(?:(:?)(\\d{2})(?:\\11(\\d{2})(?:\\.(\\d{1,9}))?)?)?(?:(Z)|([+-]\\d{2}):?(\\d{2}))?)?)");
		// The pattern accepts four forms. Nine or more bare digits go to group 1. The rest start
		// with a four-digit year (group 2) followed by one of three shapes. The first is a
		// three-digit day of year (group 3). The second is W plus a week (group 5) and an optional
		// weekday digit (group 6), where \4 forces the same hyphen-or-none separator. The third is
		// month and day (groups 8, 9), where \7 forces matching separators. An optional T time can
		// follow the year forms: hour (10), minutes (12), seconds (13) sharing one separator
		// through \11, up to nine fraction digits (14), then Z (15) or an hh[:]mm offset (16, 17).
		Matcher m = p.matcher(arg);

		// matches() requires the whole string to fit, so trailing text is rejected rather than
		// ignored.
		if (!m.matches())
		{
			throw new DateTimeParseException("Invalid date string", arg, 0);
		}
		if (m.start(1) != -1)
		{
			String digits = m.group(1);
			assert digits != null;

			// Bare digits are read as epoch milliseconds. A value beyond Long.MAX_VALUE makes
			// parseLong throw, which parseDate catches.
			res = Instant.ofEpochMilli(Long.parseLong(digits));
		}
		else
		{
			LocalDate date;

			if (m.start(3) != -1)
			{
				String year = m.group(2);
				assert year != null;

				String day = m.group(3);
				assert day != null;
				date = LocalDate.ofYearDay(Integer.parseInt(year), Integer.parseInt(day));
			}
			else if (m.start(5) != -1)
			{
				formatter = DateTimeFormatter.ISO_WEEK_DATE;
				// A week date without a weekday uses day 1. The string is rebuilt with hyphens
				// whatever separator was typed, because ISO_WEEK_DATE needs them. A weekday digit
				// outside 1 to 7 makes the parse throw.
				String day = (m.start(6) == -1) ?
						"1" :
						m.group(6);
				date = LocalDate.parse(m.group(2) + "-W" + m.group(5) + "-" + day, formatter);
			}
			else
			{
				String year = m.group(2);
				assert year != null;

				String month = m.group(8);
				assert month != null;

				String day = m.group(9);
				assert day != null;
				date = LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
			}

			// Without a time part, the result is a LocalDate rather than a date-time.
			if (m.start(10) == -1)
			{
				res = date;
			}
			else
			{
				String hour = m.group(10);
				assert hour != null;

				int hour_i = Integer.parseInt(hour);
				int min_i;

				String min = (m.start(12) == -1) ?
						"0" :
						m.group(12);
				assert min != null;
				min_i = Integer.parseInt(min);
				int sec_i;

				String sec = (m.start(13) == -1) ?
						"0" :
						m.group(13);
				assert sec != null;
				sec_i = Integer.parseInt(sec);

				// The fraction is right-padded to nine digits and read as nanoseconds. For
				// example, ".5" becomes 500000000 and ".123" becomes 123000000. The pattern allows
				// at most nine digits, so substring(0, 9) never runs short.
				String frac = (m.start(14) == -1) ?
						"0" :
						((m.group(14) + "00000000").substring(0, 9));
				int fracs_i = Integer.parseInt(frac);

				LocalTime time = LocalTime.of(hour_i, min_i, sec_i, fracs_i);

				if (m.start(15) != -1)
				{
					res = ZonedDateTime.of(date, time, ZoneOffset.UTC);
				}
				else if (m.start(16) != -1)
				{
					String offset_hour = m.group(16);
					assert offset_hour != null;

					// The offset hour keeps its sign, since Integer.parseInt accepts a leading
					// plus or minus. The minutes take the sign of the hour.
					int offset_hour_i = Integer.parseInt(offset_hour);

					String offset_min = m.group(17);
					int offset_min_i;
					assert offset_min != null;
					offset_min_i = Integer.parseInt(offset_min);
					if (offset_hour.startsWith("-")) offset_min_i = -offset_min_i;

					res = ZonedDateTime.of(date, time,
							ZoneOffset.ofHoursMinutes(offset_hour_i, offset_min_i));
				}
				else
				{
					res = LocalDateTime.of(date, time);
				}
			}
		}
		return res;
	}


	/**
	 * Files whose date is missing or unparsable come after the dated ones and compare as equal.
	 */
	public static class DateComparator implements Comparator<CloudFile>
	{
		@SuppressLint("SimpleDateFormat")
		@Override
		public int compare(CloudFile file1, CloudFile file2)
		{
			String modified1;
			String modified2;
			modified1 = file1.getLastModified();
			modified2 = file2.getLastModified();
			if (modified1 != null && modified2 != null)
			{
				Date dt1 = parseDate(modified1);
				Date dt2 = parseDate(modified2);
				if (dt1 != null && dt2 != null)
				{
					// Date.compareTo returns -1, 0 or 1, so negating it safely reverses the order
					// to newest first.
					return -dt1.compareTo(dt2);
				}
			}

			return Boolean.compare(modified1 == null || parseDate(modified1) == null, modified2 == null || parseDate(modified2) == null);
		}
	}


	/**
	 * A null name on either side compares as equal. TitleComparator treats null titles the same
	 * way.
	 */
	public static class NameComparator implements Comparator<CloudFile>
	{
		@Override
		public int compare(CloudFile file1, CloudFile file2)
		{
			String name1;
			String name2;
			name1 = file1.getName();
			name2 = file2.getName();

			if (name1 != null && name2 != null)
			{
				return name1.compareToIgnoreCase(name2);
			}

			return 0;
		}
	}


	public static class TitleComparator implements Comparator<CloudFile>
	{
		@Override
		public int compare(CloudFile file1, CloudFile file2)
		{

			String title1 = file1.getTitle();
			String title2 = file2.getTitle();

			if (title1 != null && title2 != null)
			{
				return title1.compareToIgnoreCase(title2);
			}

			return 0;

		}
	}


	public static class CategoryComparator implements Comparator<CloudFile>
	{
		@Override
		public int compare(CloudFile file1, CloudFile file2)
		{
			int typeCode1 = WolframCloudContentActivity.getFileTypeCode(file1);
			int typeCode2 = WolframCloudContentActivity.getFileTypeCode(file2);

			return Integer.compare(typeCode1, typeCode2);
		}
	}


	/**
	 * Gets a numeric category for this file: 0 for folders, 1 for notebooks, 2 for forms,
	 * 3 for scheduled tasks and 4 for everything else.
	 *
	 * @param file The file to test
	 * @return A numeric code for the type
	 */
	public static int getFileCategory(CloudFile file)
	{
		String type = WolframCloudContentActivity.getFileTypeName(file);
		int category;
		if (isDirectory(file))
		{
			category = 0;
		}
		else if (WolframCloudContentActivity.isWolframNotebook(file))
		{
			category = 1;
		}
		else if (WolframCloudContentActivity.isGeneralForm(file))
		{
			category = 2;
		}
		else if (type.equals("Scheduled Task"))
		{
			category = 3;
		}
		else
		{
			category = 4;
		}
		return category;

	}
}
