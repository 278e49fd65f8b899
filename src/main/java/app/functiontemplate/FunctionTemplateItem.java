/*
 * Shows one function template as a list row whose picture comes from a base64 data URL, and on a
 * tap asks the notebook web view to insert that template. During binding the item decodes the
 * image, sets the row's top margin and width, and stores its index and autocompletion text as tags
 * on the row view. The view holder's click handler reads those tags back and builds the notebook
 * scripts from them, so a row must be bound before it is clicked, and the tag key used to store
 * the autocompletion must match the one used to read it.
 */
package app.functiontemplate;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import cloud.ui.FileBrowserFragment;
import cloud.ui.FunctionTemplatesFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class FunctionTemplateItem extends AbstractFlexibleItem<RecyclerView.ViewHolder> {

	public WolframCloudApplication app =
			WolframCloudApplication.instance;

	public String identifier; // id of this item
	public String dataUrl; // data for the image
	public String autocompletion;
	public int index;
	public FunctionTemplatesFragment host;

	public FunctionTemplateItem(
			String id,
			String url,
			String autocompletion,
			int index,
			FunctionTemplatesFragment host
	) {
		super( );
		this.identifier = id;
		this.dataUrl = url;
		this.autocompletion = autocompletion;
		this.index = index;
		this.host = host;
	}

	/**
	 * Two items are equal when their identifiers match, whatever their URL, index or host;
	 * identifier must be non-null here and in hashCode.
	 */
	@Override
	public boolean equals( Object o) {
		if( o instanceof FunctionTemplateItem) {
			FunctionTemplateItem item = (FunctionTemplateItem) o;
			return this.identifier.equals( item.identifier);
		}
		return false;
	}

	/**
	 * Hashes the same field equals compares, so equal items share a hash code.
	 */
	@Override
	public int hashCode( ) {
		return this.identifier.hashCode( );
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(
			View view,
			FlexibleAdapter<IFlexible> adapter
	) {
		return new FunctionTemplateViewHolder(
				view, adapter
		 );
	}

	/*
	 * Formats and renders the image
	 */
	@Override
	public void bindViewHolder(
			FlexibleAdapter<IFlexible> adapter,
			RecyclerView.ViewHolder holder,
			int position,
			List<Object> payloads
	) {
		FunctionTemplateViewHolder viewHolder =
				(FunctionTemplateViewHolder) holder;

		// Only data URLs are decoded; any other value leaves the image view unchanged.
		if( this.dataUrl.startsWith( "data:")) {
			// skip a data URL header of fixed length
			int ofs = "data:image/gif;base64,".length( );
			String dataPart = this.dataUrl.substring( ofs);
			byte[] buff = Base64.decode( dataPart, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray( buff, 0, buff.length);
			viewHolder.image.setImageBitmap( bitmap);
		}

		// add top margin for first item
		ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams( );
		// The cast relies on the row being laid out by a RecyclerView, whose params carry margins.
		RecyclerView.LayoutParams marginParams = (RecyclerView.LayoutParams) params;
		// Only position 0 has a top margin; a recycled view bound at another position loses it.
		if( position == 0) {
			Resources r = viewHolder.image.getContext(
					).getResources( );
			// getDimension converts the resource to pixels for the current density; the int cast
			// truncates, e.g. 12.75 px becomes 12.
			float marginPixels = r.getDimension(
					R.dimen
					.function_template_item_view_marginBottomTop
			);
			marginParams.topMargin = (int) marginPixels;
		} else {
			marginParams.topMargin = 0;
		}
		// each image 90% of the screen width
		if( this.host.getActivity( ) != null) {
			Activity act = this.host.getActivity( );
			Display display = act.getWindowManager( ).getDefaultDisplay( );
			Point size = new Point( );
			display.getSize( size);
			// For a display 1080 px wide, 1080 * 0.9 = 972.0, so the row is 972 px wide.
			marginParams.width = (int) ( size.x * 0.9);
		}
		// The item itself should register a tag so it gets clicked
		viewHolder.itemView.setTag( Integer.valueOf( this.index));
		viewHolder.itemView.setTag(
				R.integer.function_template_item_autocompletion_integer,
				this.autocompletion
		 );
	}

	@Override
	public int getLayoutRes( ) {
		return R.layout.function_template_item_view;
	}

	public static class FunctionTemplateViewHolder extends FlexibleViewHolder {

		public WolframCloudFileWebViewActivity activity;
		/**
		 * Hides the inherited itemView of the same name and is assigned only when the hosting
		 * activity is the web view activity.
		 */
		public View itemView;
		public ImageView image;

		/**
		 * findActivity resolves the hosting activity from the view's context; if it is not the web
		 * view activity, activity, itemView and image stay null.
		 */
		public FunctionTemplateViewHolder(
				View itemView,
				FlexibleAdapter adapter
		) {
			super( itemView, adapter);
			Context ctx = itemView.getContext( );
			AppCompatActivity act = WolframCloudApplication.instance.findActivity( ctx);
			if( act instanceof WolframCloudFileWebViewActivity) {
				this.activity = (WolframCloudFileWebViewActivity) act;
				this.itemView = itemView;
				this.image = itemView.findViewById(
						R.id.function_template_item_view
				 );
			}
		}

		/*
		 * Returns the string as a JavaScript string literal in single quotes,
		 * with every character other than ASCII letters, digits and spaces written as a unicode escape.
		 */
		private static String jsStringLiteral( String s) {
			StringBuilder sb = new StringBuilder( "'");
			// String.valueOf turns a null argument into the text null, which then appears as
			// 'null'.
			for( char c : String.valueOf( s).toCharArray( )) {
				if( ( c >= 'a' && c <= 'z') || ( c >= 'A' && c <= 'Z') || ( c >= '0' && c <= '9') || c == ' ') {
					sb.append( c);
				} else {
					String hex = Integer.toHexString( c);
					sb.append( "\\u");
					for( int i = hex.length( ); i < 4; i++) {
						sb.append( '0');
					}
					sb.append( hex);
				}
			}
			return sb.append( '\'').toString( );
		}

		@Override
		public void onClick( View view) {
			super.onClick( view);
			// Reads back the Integer index tag set in bindViewHolder.
			int pos = (int) view.getTag( );
			String autocompletion =
					(String ) view.getTag(
							R.integer
							.function_template_item_autocompletion_integer
					 );

			WolframCloudFileWebViewActivity act = this.activity;
			act.refreshTitle( false);
			FileBrowserFragment fragment = act.cloudFileFragment;
			String script =
				"javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid' : 'INSERT_FUNCTION_TEMPLATE', 'command': 'insertFunctionTemplate', 'symbol': "
				+ jsStringLiteral( autocompletion) + " , 'index':" + pos + "};window.postMessage(messageData, '*');";
			fragment.webView.loadUrl( script);

			// A second message asking for the current selection is loaded after the insert
			// message.
			act.cloudFileFragment.webView.loadUrl(
				"javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'GET_SELECTION', 'command': 'getSelection' };"
				+ "window.postMessage(messageData, '*');"
			);
		}

	}

}
