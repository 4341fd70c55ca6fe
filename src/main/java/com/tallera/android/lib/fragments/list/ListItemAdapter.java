/*
 * Binds ListItem objects to list rows. Each getView call cancels any load still pending for the
 * reused row, clears its images and starts a new photo/icon load. It then sets the title with
 * optional search highlighting and fills in the description according to its type. Pending loads
 * are kept in two maps keyed by row view, and each task removes its own entry when done, so
 * finished loads leave the maps.
 */
package com.tallera.android.lib.fragments.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.files.LoadIconTask;
import com.tallera.android.lib.strings.StringCommons;
import com.tallera.android.lib.strings.StringManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ListItemAdapter extends ArrayAdapter<ListItem> {

    /**
     * Turns metres from Location.distanceTo into kilometres: 2350 m becomes 2.35.
     */
    public static final double METERS_TO_KILOMETERS = 1000d;

    private int resource;

    /**
     * Search text whose words are highlighted in titles; null turns highlighting off.
     */
    private String phrase = null;

    /**
     * False only for the dark row layout; when true, getView pads every row.
     */
    private boolean addPaddingAsDivider = true;

    /**
     * Pending photo/icon loads here, and description-icon loads in the next map, each keyed by the
     * row view they write into.
     */
    private Map<View, LoadImageTask> imageTasksMap = new HashMap<View, LoadImageTask>();

    private Map<View, LoadIconTask> iconTasksMap = new HashMap<View, LoadIconTask>();

    private int highlightColor;

    public ListItemAdapter(Context context, int resource, List<ListItem> items, String phrase, int highlightColor) {
        super(context, resource, items);
        this.resource = resource;
        this.phrase = phrase;
        this.highlightColor = highlightColor;
        if (resource == R.layout.list_row_list_item_dark) {
            addPaddingAsDivider = false;
        }
    }

    public ListItemAdapter(Context context, int resource, List<ListItem> items) {
        this(context, resource, items, null, context.getResources().getColor(R.color.search_highlight_color_light));
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final ImageView ivwPhoto = (ImageView) row.findViewById(R.id.list_row_list_item_ivwPhoto);
        final ImageView ivwIcon = (ImageView) row.findViewById(R.id.list_row_list_item_ivwIcon);
        final TextView tvwTitle = (TextView) row.findViewById(R.id.list_row_list_item_tvwTitle);
        RelativeLayout rltDescription = (RelativeLayout) row.findViewById(R.id.list_row_list_item_rltDescription);
        final ImageView ivwDescIcon = (ImageView) row.findViewById(R.id.list_row_list_item_ivwDescIcon);
        final TextView tvwDescription = (TextView) row.findViewById(R.id.list_row_list_item_tvwDescription);
        ListItem item = getItem(position);
        // convertView may be a row still loading an earlier item's images. Cancelling here keeps
        // that task from setting them into this row, and cancel(true) also stops its
        // onPostExecute.
        LoadImageTask loadImageTask = imageTasksMap.get(row);
        if (loadImageTask != null) {
            loadImageTask.cancel(true);
            imageTasksMap.remove(row);
        }
        LoadIconTask loadIconTask = iconTasksMap.get(row);
        if (loadIconTask != null) {
            loadIconTask.cancel(true);
            iconTasksMap.remove(row);
        }
        // Clears the previous item's images so none show while the new load runs; the description
        // icon stays hidden unless its load returns a bitmap.
        ivwPhoto.setImageDrawable(null);
        ivwIcon.setImageDrawable(null);
        ivwDescIcon.setImageDrawable(null);
        ivwDescIcon.setVisibility(View.GONE);
        final View finalRow = row;
        // No remote listener is passed; the override drops the map entry once the load finishes.
        final LoadImageTask finalLoadImageTask = new LoadImageTask(ivwPhoto, ivwIcon, item.getPhoto(), item.getIcon(), null) {

            @Override
            protected void onPostExecute(Drawable result) {
                super.onPostExecute(result);
                imageTasksMap.remove(finalRow);
            }

        };
        imageTasksMap.put(row, finalLoadImageTask);
        MiscMethods.startTask(finalLoadImageTask);
        if (phrase != null) {
            // Matching runs on a lower-cased, accent-stripped copy of the title while spans go on
            // the original text, and only the first occurrence of each word is marked. E.g. phrase
            // "ca" on "Café Central" matches "cafe central" at 0, highlighting characters 0 to 2.
            String[] words = phrase.split("\\s+");
            String wordToSpan = StringUtils.stripAccents(item.getTitle(getContext()).toLowerCase(TalleraApplication.getInstance().getResources().getConfiguration().locale));
            SpannableString spannable = new SpannableString(item.getTitle(getContext()));
            for (String word : words) {
                int startPosition = wordToSpan.indexOf(word);
                if (-1 != startPosition) {
                    spannable.setSpan(new BackgroundColorSpan(highlightColor), startPosition, startPosition + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvwTitle.setText(spannable);
            }
        } else {
            tvwTitle.setText(item.getTitle(getContext()));
        }
        ListItemDescription description = item.getDescription();
        if (description == null) {
            rltDescription.setVisibility(View.GONE);
        } else {
            rltDescription.setVisibility(View.VISIBLE);
            // The description area stays visible but its text is hidden when the data is null or
            // empty or the type is missing or unknown.
            if ((description.getData() == null || description.getData().isEmpty()) || description.getType() == null) {
                tvwDescription.setVisibility(View.GONE);
            } else {
                tvwDescription.setVisibility(View.VISIBLE);
                switch (description.getType()) {
                    case TEXT:
                        tvwDescription.setText(StringManager.getInstance().getString(description.getData()));
                        break;
                    case DISTANCE:
                        // Whole metres from the last known position to the item's coordinates;
                        // with no fix the value stays -1 and the "distance_unavailable" string is
                        // shown.
                        Location location = item.getLocation();
                        int distance = -1;
                        if (ListItem.getLastKnownLocation(getContext()) != null) {
                            distance = (int) ListItem.getLastKnownLocation(getContext()).distanceTo(location);
                        }
                        tvwDescription.setText(distance >= 0 ? StringCommons.formatDistance((double) distance / METERS_TO_KILOMETERS) : StringManager.getInstance().getString("distance_unavailable"));
                        break;
                    case DATE:
                        // A range like "A-B" is split on "-", each part is formatted by
                        // StringCommons.formatDate, and the formatted parts are rejoined with " -
                        // ".
                        String dates = description.getData();
                        String[] datesArray = dates.split("-");
                        for (int i = 0; i < datesArray.length; i++) {
                            datesArray[i] = StringCommons.formatDate(datesArray[i]);
                        }
                        tvwDescription.setText(StringUtils.join(datesArray, " - "));
                        break;
                    case DATA:
                        tvwDescription.setText(description.getData());
                        break;
                    default:
                        break;
                }
                if (description.getColor() != null) {
                    tvwDescription.setTextColor(description.getColor());
                }
                if (item.getDescription().getIcon() == null) {
                    ivwDescIcon.setVisibility(View.GONE);
                } else {
                    // The icon key is resolved through StringManager first; the view is shown only
                    // if the task returns a bitmap.
                    String iconName = StringManager.getInstance().getString(item.getDescription().getIcon());
                    LoadIconTask iconTask = new LoadIconTask(getContext(), iconName, ivwDescIcon, null) {

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                            iconTasksMap.remove(finalRow);
                            if (result == null) {
                                ivwDescIcon.setVisibility(View.GONE);
                            } else {
                                ivwDescIcon.setVisibility(View.VISIBLE);
                            }
                        }

                    };
                    iconTasksMap.put(row, iconTask);
                    MiscMethods.startTask(iconTask);
                }
            }
        }
        // Side and top padding go on every row and bottom padding only on the last, e.g. with 5
        // items only position 4 gets it.
        if (addPaddingAsDivider) {
            row.setPadding((int) getContext().getResources().getDimension(R.dimen.componentPage_horizontalPadding),
                    (int) getContext().getResources().getDimension(R.dimen.componentPage_verticalPadding), (int) getContext().getResources().getDimension(R.dimen.componentPage_horizontalPadding),
                    position == (getCount() - 1) ? (int) getContext().getResources().getDimension(R.dimen.componentPage_verticalPadding) : 0);
        }
        // Lets code holding the row view get its bound item back through getTag().
        row.setTag(item);
        return row;
    }
}
