/*
 * Builds a grid of tappable buttons from a component's JSON definition and sends each tap either
 * to components in the same tab or to a page. getView turns the "buttons" array into visible
 * CButton objects, reads the optional "show_text" flag, and hands both to the inner
 * ButtonsAdapter, which fills each cell with a title, images and an optional description. Photo
 * and icon loads run as background tasks that the adapter tracks per recycled cell, so a pending
 * load is cancelled before the cell shows another button. A tap looks up the CButton at the tapped
 * position and dispatches on its target type.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.components.button.ButtonDescription;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.fragments.list.ListItem;
import com.tallera.android.lib.fragments.list.LoadImageTask;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringCommons;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.view.ExpandableHeightGridView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CButtonGroup extends Component {

	private static final String COMPONENT_KEY_BUTTONS = "buttons";
	private static final String COMPONENT_KEY_SHOW_TEXT = "show_text";

	public static final int VERSION = 1;
	/**
	 * Divisor that turns metres into kilometres: a measured distance of 2500 m reaches
	 * formatDistance as 2.5.
	 */
	public static final double METERS_TO_KILOMETERS = 1000;

	public CButtonGroup(JSONObject jsBtnGroup, Tab iTab) {
		super(jsBtnGroup, iTab);
	}

	@Override
	public View getView(final Context context, ViewGroup parent, final ComponentPageFragment pageFragment) {

		ExpandableHeightGridView view = null;

		// When the component is hidden or its declared compatibility is above VERSION, no grid is
		// built and null is returned, so callers must accept a null view.
		if (isVisible() && isCompatible()) {
			view = new ExpandableHeightGridView(context);

			view.setDrawSelectorOnTop(true);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setExpanded(true);
			view.setColumnWidth(context.getResources().getDimensionPixelSize(R.dimen.groupbutton_square_size));
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.componentPage_verticalPadding));
			view.setHorizontalSpacing(context.getResources().getDimensionPixelSize(R.dimen.componentPage_horizontalPadding));
			// AUTO_FIT together with a fixed column width and STRETCH_COLUMN_WIDTH fits as many
			// square-size columns as the width allows and widens them to share the leftover space.
			view.setNumColumns(GridView.AUTO_FIT);

			// Get parsed buttons
			final List<CButton> buttons = new ArrayList<CButton>();
			// A missing "buttons" key leaves the list empty and yields a grid with no cells; every
			// entry must be a JSON object or the cast throws.
			JSONArray jsBtnGroups = (JSONArray) getJsonObject().get(COMPONENT_KEY_BUTTONS);
			if (jsBtnGroups != null) {
				for (int i = 0; i < jsBtnGroups.size(); i++) {
					JSONObject btnDef = (JSONObject) jsBtnGroups.get(i);

					CButton button = new CButton(btnDef, getTab());
					if (button.isVisible()) {
						// Include returned button only if it's visible
						buttons.add(button);
					}
				}
			}

			// Text is shown unless the definition says otherwise; when the key is present its
			// value must be a JSON boolean for the cast to succeed.
			boolean showText = true;
			if (getJsonObject().containsKey(COMPONENT_KEY_SHOW_TEXT)) {
				showText = (Boolean) getJsonObject().get(COMPONENT_KEY_SHOW_TEXT);
			}

			view.setAdapter(new ButtonsAdapter(context, buttons, showText));

			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// getItemAtPosition goes through the adapter's getItem, so the position
					// indexes the filtered list of visible buttons, not the raw JSON array.
					final CButton button = (CButton) parent.getItemAtPosition(position);

					switch (button.getTarget()) {
					case COMPONENT:
						// Every component in the tab whose id matches case-insensitively receives
						// the command, not only the first; with no match the tap has no effect.
						for (Component component : getTab().getComponents()) {
							if (button.getTargetId().equalsIgnoreCase(component.getId())) {
								component.receiveCommand(context, button.getTargetData());
							}
						}
						break;
					case PAGE:
						((MainActivity) context).showPage(button.getTargetId(), button.getTargetData(), pageFragment);
						break;
					default:
						break;
					}
				}
			});
		}

		return view;
	}

	@Override
	public String receiveCommand(Context context, String command) {
		// The group accepts no commands and always answers null.
		return null;
	}

	@Override
	public boolean isCompatible() {
		// Compatible when the definition's required level is at most VERSION: a level of 1 passes
		// and 2 fails.
		return CButtonGroup.VERSION >= getCompatibility();
	}

	/**
	 * Adapter over the already-filtered CButton list; besides binding cells it remembers which
	 * image task belongs to which cell view.
	 */
	private class ButtonsAdapter extends BaseAdapter {

		private Context context;
		private List<CButton> buttons;
		private boolean showText = true;

		/**
		 * Keyed by the cell view, which the grid recycles, so at most one LoadImageTask is tracked
		 * per cell at a time.
		 */
		private Map<View, LoadImageTask> imageTasksMap = new HashMap<View, LoadImageTask>();

		public ButtonsAdapter(Context context, List<CButton> buttons, boolean showText) {
			this.context = context;
			this.buttons = buttons;

			this.showText = showText;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View buttonsView = null;
			// A recycled cell is reused as is; a new one is inflated without attaching, since the
			// grid attaches it itself.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.cbuttongroup, parent, false);
			}

			final ImageView ivwPhoto = (ImageView) convertView.findViewById(R.id.list_row_list_item_ivwPhoto);
			final ImageView ivwIcon = (ImageView) convertView.findViewById(R.id.list_row_list_item_ivwIcon);
			final TextView tvwTitle = (TextView) convertView.findViewById(R.id.list_row_list_item_tvwTitle);
			final RelativeLayout rltDesc = (RelativeLayout) convertView.findViewById(R.id.list_row_list_item_rltDescription);
			final ImageView ivwDescIcon = (ImageView) convertView.findViewById(R.id.list_row_list_item_ivwDescIcon);
			final TextView tvwDescription = (TextView) convertView.findViewById(R.id.list_row_list_item_tvwDescription);

			// With show_text false the whole text block is removed from layout, leaving only the
			// images.
			if (showText) {
				convertView.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.textLayout).setVisibility(View.GONE);
			}

			// Cancel pending image load task
			LoadImageTask loadImageTask = imageTasksMap.get(convertView);
			// Without cancelling, a load started for an earlier position could finish later and
			// put the wrong images into this reused cell.
			if (loadImageTask != null) {
				loadImageTask.cancel(true);
				imageTasksMap.remove(convertView);
			}

			// Reset views
			ivwPhoto.setImageDrawable(null);
			ivwIcon.setImageDrawable(null);

			// Save task into tasks map prior to calling execute
			imageTasksMap.put(convertView,
					new LoadImageTask(ivwPhoto, ivwIcon, buttons.get(position).getPhoto(), buttons.get(position).getIcon(), null));

			MiscMethods.startTask(imageTasksMap.get(convertView), new Void[0]);

			// Titles are string keys, resolved through StringManager.
			tvwTitle.setText(StringManager.getInstance().getString(buttons.get(position).getTitle()));

			ButtonDescription description = buttons.get(position).getDescription();
			// A button without a description hides the whole description row.
			if (description == null) {
				rltDesc.setVisibility(View.GONE);
			} else {
				rltDesc.setVisibility(View.VISIBLE);
				if (buttons.get(position).getDescription().getIcon() == null) {
					ivwDescIcon.setVisibility(View.GONE);
				} else {
					// The description icon key is resolved and decoded off the main thread;
					// onPostExecute then shows the bitmap or hides the icon view when nothing was
					// loaded.
					MiscMethods.startTask(new AsyncTask<Object, Object, Bitmap>() {

						@Override
						protected Bitmap doInBackground(Object... params) {
							String sIcon = StringManager.getInstance().getString(buttons.get(position).getDescription().getIcon());

							// A null stream means no icon could be found and leads to a null
							// bitmap; the stream is closed after decoding and a failure to close
							// is ignored.
							InputStream is = FileLoader.getInstance().loadIconAsStream(context, sIcon, null);
							Bitmap bmIcon = null;
							if (is == null) {
								bmIcon = null;
							} else {
								bmIcon = BitmapFactory.decodeStream(is);
								try {
									is.close();
								} catch (IOException e) {}
							}
							return bmIcon;
						}

						@Override
						protected void onPostExecute(Bitmap bmIcon) {
							if (bmIcon == null) {
								ivwDescIcon.setVisibility(View.GONE);
							} else {
								ivwDescIcon.setVisibility(View.VISIBLE);
								ivwDescIcon.setImageBitmap(bmIcon);
							}
						}
					});
				}
				// Missing or empty data, or no type, hides only the description text; the row and
				// its icon stay visible.
				if (description.getData() == null || description.getData().isEmpty() || description.getType() == null) {
					tvwDescription.setVisibility(View.GONE);
				} else {
					switch (description.getType()) {
					case TEXT:
						tvwDescription.setVisibility(View.VISIBLE);
						tvwDescription.setText(StringManager.getInstance().getString(description.getData()));
						break;
					case DATE:
						tvwDescription.setVisibility(View.VISIBLE);
						// DATE data may be a range joined by '-'; each part is formatted on its
						// own and rejoined with " - ", so "A-B" becomes formatDate(A) + " - " +
						// formatDate(B).
						String[] dates = description.getData().split("-");
						for (int i = 0; i < dates.length; i++) {
							dates[i] = StringCommons.formatDate(dates[i]);
						}
						tvwDescription.setText(StringUtils.join(dates, " - "));
						break;
					case DISTANCE:
						tvwDescription.setVisibility(View.VISIBLE);
						// DISTANCE data is "lat,lon", for example "40.4,-3.7"; the distance from
						// the last known device location to that point is taken in whole metres.
						String[] locData = buttons.get(position).getDescription().getData().split(",");
						Location targetLocation = new Location("manual");
						targetLocation.setLatitude(Double.valueOf(locData[0]));
						targetLocation.setLongitude(Double.valueOf(locData[1]));

						// -1 stands for an unknown device location and selects the
						// "distance_unavailable" string instead of a formatted distance, e.g. 1800
						// m is shown through formatDistance(1.8).
						int iDistance = -1;
						if (ListItem.getLastKnownLocation(context) != null) {
							iDistance = (int) ListItem.getLastKnownLocation(context).distanceTo(targetLocation);
						}
						tvwDescription
								.setText(iDistance >= 0 ? StringCommons.formatDistance((double) iDistance / METERS_TO_KILOMETERS)
										: StringManager.getInstance().getString("distance_unavailable"));
						break;
					}
					// The colour string must be in a form Color.parseColor accepts, such as
					// "#RRGGBB", or it throws IllegalArgumentException.
					if (description.getColor() != null) {
						tvwDescription.setTextColor(Color.parseColor(description.getColor()));
					}
				}
			}

			buttonsView = convertView;
			return buttonsView;
		}

		@Override
		public long getItemId(int position) {
			// Ids are simply positions; the adapter declares no stable ids.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return buttons.get(position);
		}

		@Override
		public int getCount() {
			return buttons.size();
		}

	}
}
