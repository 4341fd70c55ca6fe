/*
 * Renders a grid of text cells from the component JSON. The constructor reads an optional "align"
 * list of per-column alignments and a "data" list of rows, each row a list of string IDs. getView
 * turns each row into a TableRow of TextViews whose text is resolved through StringManager and
 * aligned by column index. The table's background shape follows the neighbouring siblings, and
 * nothing is built when the component is hidden or needs a newer VERSION.
 */
package com.tallera.android.lib.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CTable extends Component {
    public static final int VERSION = 1;

    private static final String COMPONENT_KEY_DATA = "data";
    private static final String COMPONENT_KEY_ALIGN = "align";


    /**
     * Per-column alignment named in the "align" array, with entries in column order.
     */
    private enum RowAlign {
        CENTER,
        LEFT,
        RIGHT
    }

    /**
     * Starts empty, so an absent "align" key leaves every column left-aligned.
     */
    private ArrayList<RowAlign> aligns = new ArrayList<RowAlign>();
    /**
     * Rows of cell string IDs, each copied as given, so rows may differ in length.
     */
    private ArrayList<List<String>> table;

    public CTable(JSONObject jsonObject, Tab tab) {
        super(jsonObject, tab);
        JSONArray alignsArray = (JSONArray) jsonObject.get("align");
        if (alignsArray != null) {
            for (String alignment : (Iterable<String>) alignsArray) {
                // Each entry must name a RowAlign constant in any case; an unknown value makes
                // valueOf throw and the component fails to build. Upper-casing uses the root
                // locale, so the match does not depend on the device locale.
                aligns.add(RowAlign.valueOf(alignment.toUpperCase(Locale.ROOT)));
            }
        }
        JSONArray tableArray = (JSONArray) jsonObject.get("data");
        table = new ArrayList<List<String>>();
        // The "data" key is required. Every row must be an array and every cell a string, or the
        // casts fail during iteration.
        for (JSONArray row : (Iterable<JSONArray>) tableArray) {
            Iterator<String> it = row.iterator();
            List<String> cells = new ArrayList<String>();
            while(it.hasNext()) {
                cells.add(it.next());
            }
            table.add(cells);
        }
    }

    @Override
    public String receiveCommand(Context context, String command) {
        return null;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public View getView(Context context, ViewGroup parent, ComponentPageFragment fragment) {
        View result = null;
        if(isVisible() && isCompatible()) {
            result = LayoutInflater.from(context).inflate(R.layout.ctable, parent, false);
            TableLayout layout = (TableLayout)result.findViewById(R.id.table);

            // NONE and HR neighbours break the block, and any other neighbour joins it into a
            // first, middle or last shape.
            if((Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) || (Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType())){
                if(Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()){
                    if(Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()){
                        result.setBackgroundResource(R.drawable.component_background_single);
                    }else{
                        result.setBackgroundResource(R.drawable.component_background_first);
                    }
                }else if(Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()){
                    result.setBackgroundResource(R.drawable.component_background_last);
                }else{
                    result.setBackgroundResource(R.drawable.component_background_middle);
                }
            }else{
                result.setBackgroundResource(R.drawable.component_background_single);
            }

            TableLayout.LayoutParams rowLayoutParams =  new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
            // All cells share this one params object with weight 1, so the cells in a row divide
            // the spare width equally.
            TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            // Converts 3 dp to pixels for the left and right cell margins. At a density of 2.0
            // this gives 6 px on each side.
            int pxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,3,context.getResources().getDisplayMetrics());
            cellParams.leftMargin  = pxWidth;
            cellParams.rightMargin = pxWidth;

            for(List<String> cells : table) {
                TableRow dataRow = new TableRow(context);
                // Counts columns within the row and selects that column's alignment.
                int columnIndex = 0;
                for (String column : cells) {
                    TextView dataColumn = new TextView(context);
                    dataColumn.setTextAppearance(context, R.style.Tallera_TextAppearance_Small);
                    // Sets a minimum width of 10 ems per cell, so even short text keeps its column
                    // wide.
                    dataColumn.setMinEms(10);
                    dataColumn.setText(StringManager.getInstance().getString(column));
                    dataColumn.setLayoutParams(cellParams);
                    // Columns past the end of the align list fall back to LEFT. Example: align
                    // ["center"] with a three-cell row centers column 0 and left-aligns columns 1
                    // and 2.
                    if (aligns != null && !aligns.isEmpty() && columnIndex < aligns.size()) {
                        switch (aligns.get(columnIndex)) {
                            case CENTER:
                                dataColumn.setGravity(Gravity.CENTER);
                                break;
                            case RIGHT:
                                // LEFT and RIGHT are absolute gravities, so they do not mirror in
                                // right-to-left layouts.
                                dataColumn.setGravity(Gravity.RIGHT);
                                break;
                            default:
                                dataColumn.setGravity(Gravity.LEFT);
                        }
                    }else {
                        dataColumn.setGravity(Gravity.LEFT);
                    }
                    dataRow.addView(dataColumn);
                    ++columnIndex;
                }
                dataRow.setLayoutParams(rowLayoutParams);
                layout.addView(dataRow);
            }

            Log.d("TAG","Table");
            result.setTag(this);
        }
        return result;
    }

    @Override
    public boolean isCompatible(){
        // Example: a compatibility of 1 builds the table, while 2 makes getView return null.
        return (getCompatibility() <= VERSION);
    }

}
