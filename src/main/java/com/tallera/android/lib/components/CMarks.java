/*
 * Renders a list of icon marks as a grid. getView reads the "icons" array of string IDs from the
 * component JSON, and the inner adapter resolves each ID through StringManager into an icon path,
 * which LoadIconTask loads into the cell's ImageView. The grid's background shape depends on the
 * neighbouring siblings, so a run of adjacent components draws as one block. The view is built
 * only when the component is visible and its declared compatibility does not exceed VERSION.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.files.LoadIconTask;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CMarks extends Component{
	
	private static final String COMPONENT_KEY_ICONS = "icons";
	public static final int VERSION = 1;
	
    /**
     * Adapter backed by the icon ID list built in getView. Positions map one-to-one onto list
     * indexes, so getItemId simply returns the position.
     */
    private class MarksAdapter extends BaseAdapter{

        private Context context;
        private ArrayList<String> imageIDs;

        public MarksAdapter(Context context, ArrayList<String> imageIDs){
            this.context = context;
            this.imageIDs = imageIDs;
        }

        @Override
        public int getCount() {
            return imageIDs.size();
        }

        @Override
        public Object getItem(int i) {
            return imageIDs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup){
            // Reuses the recycled cell when the grid supplies one and inflates the cmark layout
            // only otherwise. The false flag leaves attaching the cell to the grid itself.
            if (view==null){
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.cmark, viewGroup, false);
            }
            ImageView markImage = (ImageView)view.findViewById(R.id.markView);
            // The stored entry is a string ID, not a path, so it is resolved on every bind. A new
            // load task also starts on every bind, including for recycled cells.
            String iconPath = StringManager.getInstance().getString(imageIDs.get(i));
            MiscMethods.startTask(new LoadIconTask(context,iconPath,markImage,null));
            
            return view;
        }
    }

    public CMarks(JSONObject jsonObject, Tab tab){
		super(jsonObject,tab);
	}
	
	@Override
	public String receiveCommand(Context context, String command){
		return null;
	}
	
	@Override
	public View getView(Context context, ViewGroup parent, ComponentPageFragment fragment){
		View result = null;
		// Returns null when the component is hidden or its declared compatibility is above
		// VERSION, so callers must handle a missing view.
		if(isVisible() && isCompatible()){
        	ExpandableHeightGridView gridView = new ExpandableHeightGridView(context);
        	gridView.setDrawSelectorOnTop(true);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        	gridView.setExpanded(true);
        	// Columns are icon-sized, and AUTO_FIT fits as many as the width allows.
        	// STRETCH_COLUMN_WIDTH then spreads the leftover width across those columns.
        	gridView.setColumnWidth(context.getResources().getDimensionPixelSize(R.dimen.actionbar_icon_size));
        	gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        	gridView.setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.componentPage_verticalPadding));
        	gridView.setHorizontalSpacing(context.getResources().getDimensionPixelSize(R.dimen.componentPage_horizontalPadding));
        	gridView.setNumColumns(GridView.AUTO_FIT);

        	// Picks the background shape from the neighbours: NONE and HR count as breaks, and any
        	// other sibling joins the block. Example: a previous HR and a next text component give
        	// "first", two joined neighbours give "middle", and two breaks give "single".
        	if((Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) || (Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType())){
	    		if(Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()){
	    			if(Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()){
	    				gridView.setBackgroundResource(R.drawable.component_background_single);
	    			}else{
	    				gridView.setBackgroundResource(R.drawable.component_background_first);
	    			}
	    		}else if(Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()){	    			
	    			gridView.setBackgroundResource(R.drawable.component_background_last);
	    		}else{	    			
	    			gridView.setBackgroundResource(R.drawable.component_background_middle);
	    		}
	    	}else{	    		
	    		gridView.setBackgroundResource(R.drawable.component_background_single);
	    	}    	
        	int paddingHeight = context.getResources().getDimensionPixelSize(R.dimen.componentPage_verticalPadding);
        	int paddingWidth = context.getResources().getDimensionPixelSize(R.dimen.componentPage_horizontalPadding);
        	gridView.setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);
        	
        	ArrayList<String> list = new ArrayList<String>();
        	JSONArray jsonArray = (JSONArray)getJsonObject().get(COMPONENT_KEY_ICONS);
        	// A missing icons key leaves the list empty, which gives an empty grid rather than an
        	// error. Each entry must be a string, or the iterator cast fails.
        	if(jsonArray != null){
        		Iterator<String> iterator = jsonArray.iterator();
        		while(iterator.hasNext()){
        			list.add(iterator.next());
        		}
        	}
        	gridView.setAdapter(new MarksAdapter(context,list));
        	result = gridView;
        	
			// Links the returned view back to this component.
			result.setTag(this);
		}
		return result;
	}
	
	@Override
	public boolean isCompatible(){
		// Example: a compatibility of 1 passes, while 2 fails and the component renders nothing.
		if(getCompatibility() <= VERSION){
			return true;
		}else{
			return false;
		}
	}
}
