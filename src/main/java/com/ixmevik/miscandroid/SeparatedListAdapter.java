package com.ixmevik.miscandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An adapter that wraps around and aggregates multiple adapters in a single list with section headers.
 * It is also possible to implement sections that can be shown/hidden at any moment in time
 */
@SuppressWarnings("rawtypes")
public class SeparatedListAdapter extends BaseAdapter {

    /**
     * Base section key compared by identity, so two Ids with the same text are separate sections.
     * toString supplies the header text the headers adapter displays.
     */
    public static class Id {
        protected String content = null;
        public Id(String content) { this.content = content; }
        public String toString() { return content; }
    }
    /**
     * Section key compared by its text, so a new StringId with the same content finds an existing
     * section. Content must not be null, or hashCode and equals throw.
     */
    public static class StringId extends Id {
        public StringId(String content) { super(content); }
        public int hashCode(){ return content.hashCode(); }
        public boolean equals(Object object) {
            if( object instanceof StringId ) return content.equals(((StringId)object).content);
            else return false;
        }
        public String toString() { return content; }
    }
    /**
     * Sections currently shown, in display order. Every key here was added through addSection.
     */
    private final Map<Id, Adapter> displaySections = new LinkedHashMap<Id, Adapter>();
    /**
     * Every section ever added, in insertion order. Hiding a section never removes it from here.
     */
    private final Map<Id, Adapter> completeSections = new LinkedHashMap<Id, Adapter>();
    public Map<Id, Adapter> getCompleteSections() { return completeSections; }


    // Section Header stuff
    private static final int TYPE_SECTION_HEADER = 0;
    private final HeadersAdapter displayHeaders;
    /**
     * Supplies one header row per section. The position it receives is a section index, not a
     * position in the outer list.
     */
    private class HeadersAdapter extends ArrayAdapter<Id>
    {
        public static final int VIEW_TYPE_VISIBLE = 0;
        public static final int VIEW_TYPE_INVISIBLE = 1;

        private boolean headersOn = true;


        public HeadersAdapter(Context context, int resource, int textViewResourceId)
        {
            super(context, resource, textViewResourceId);
        }



        public void setHeadersOn(boolean active) {
            this.headersOn = active;
        }
        public boolean isHeadersOn() {
            return headersOn;
        }



        /**
         * Headers with null or empty text, and all headers while headersOn is false, render as an
         * empty View instead of the text row.
         */
        public int getItemViewType(int position) {
            Id obj = getItem(position);

            // If contents of view is null (empty section) NEVER show
            // If Header is off, allow items to be held at header positions
            if (obj == null || obj.content == null || obj.content.equals("") || !headersOn) {
                return VIEW_TYPE_INVISIBLE;
            }
            else return VIEW_TYPE_VISIBLE;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View returnView = convertView;
            switch ( getItemViewType(position) )
            {
                case VIEW_TYPE_VISIBLE:
                    // Null is passed instead of convertView because the recycled view may be the
                    // empty placeholder from an invisible header.
                    returnView = super.getView(position, null, parent);
                    break;
                case VIEW_TYPE_INVISIBLE:
                    returnView = new View(getContext());
                    break;
            }


            return returnView;
        }

    }
    /**
     *
     * @param cntx Context
     * @param mainHeaderTextViewResource The TextView layout to use for the main header of each section currently displayed
     * @param textViewResourceId The resource ID of a TextView to use for the section header
     */
    public SeparatedListAdapter(Context cntx, int mainHeaderTextViewResource, int textViewResourceId)
    {
        displayHeaders = new HeadersAdapter(cntx, mainHeaderTextViewResource, textViewResourceId );
    }
    /**
     * New sections start visible and go to the end of both the full and displayed lists.
     */
    public void addSection(Id id, Adapter adapter)
    {
        completeSections.put(id, adapter);
        displayHeaders.add(id);
        displaySections.put(id, adapter);
    }
    public List<Adapter> getAdapters()
    {
        List<Adapter> ret = new ArrayList<Adapter>();
        for( Id id : displaySections.keySet() )
        {
            ret.add( displaySections.get(id) );
        }
        return ret;
    }
    // Show a previously hidden section again, moving it to the end of the displayed sections
    public void showSection(Id key) {
        // Removing first is needed because putting a key that is already in a LinkedHashMap keeps
        // its old place.
        displaySections.remove(key);
        displaySections.put(key, completeSections.get(key));

        // Clear the headers and add them back in the order of sections
        displayHeaders.clear();
        // Rebuilt from the displayed sections so that headers follow their order.
        for( Id header : displaySections.keySet() ) {
            displayHeaders.add(header);
        }
    }
    /**
     * The section stays in completeSections so showSection can restore it.
     */
    public void hideSection(Id key) {
        displayHeaders.remove(key);
        displaySections.remove(key);
    }
    public boolean isSectionHidden(String key) {
        for( Id id : displaySections.keySet() ) {
            if( key != null && key.equals(id.content) ) return false;
        }
        return true;
    }

    /**
     * Each section takes its adapter's count plus one header row. With sections of 2 and 3 items,
     * position 0 is the first key, 1-2 its items, 3 the second key and 4-6 its items. Header
     * positions return the section key, and positions past the end return null.
     */
    public Object getItem(int position)
    {
        for (Object sectionKey : this.displaySections.keySet())
        {
            Adapter adapter = displaySections.get(sectionKey);
            int size = adapter.getCount() + 1;

            if (position == 0) return sectionKey;
            if (position < size) return adapter.getItem(position - 1);

            position -= size;
        }
        return null;
    }
    /**
     * Header positions map to displayHeaders rather than to a section adapter. Positions past the
     * end return null.
     */
    public Adapter getAdapterForItem(int position)
    {
        for (Object sectionKey : this.displaySections.keySet())
        {
            Adapter adapter = displaySections.get(sectionKey);
            int size = adapter.getCount() + 1;

            if (position == 0) return displayHeaders;   /* Header */
            if (position < size) return adapter;        /* Data */

            position -= size;
        }
        return null;
    }
    /**
     * Takes a position for this overall separate adapter, and returns the position
     * relative only to the adapter this position's data would be in.
     * @param position position in this adapter.
     * @return the position relative to the adapter inside of this adapter. For a header this is the section index,
     * and -1 if the position is past the end.
     */
    public int convertPositionToInnerAdapter(int position)
    {
        // Counts the sections passed, so a header returns its section index. With sections of 2
        // and 3 items, position 3 returns 1.
        int iteration = 0;

        for (Object sectionKey : this.displaySections.keySet())
        {
            Adapter adapter = displaySections.get(sectionKey);
            int size = adapter.getCount() + 1;

            if (position == 0) return 0 + iteration;            /* Header */
            if (position < size) return position - 1;           /* Data */

            position -= size;
            iteration++;
        }
        return -1;
    }
    /**
     * Every displayed section adds a header row, even when its adapter is empty.
     */
    public int getCount()
    {
        int total = 0;
        for (Adapter adapter : this.displaySections.values()) total += adapter.getCount() + 1;
        return total;
    }


    public boolean areAllItemsSelectable() {
        return false;
    }
    public boolean isEnabled(int position) {
        // Headers are never enabled. For other rows the section's own adapter decides, using the
        // inner position.
        if (this.getItemViewType(position) == TYPE_SECTION_HEADER) return false;

        for (Object sectionKey : this.displaySections.keySet())
        {
            Adapter adapter = displaySections.get(sectionKey);
            int count = adapter.getCount() + 1;

            if (position < count)
            {
                return (((BaseAdapter) adapter).isEnabled(position - 1));
            }

            position -= count;
        }
        return true;
    }
    public View getView(int position, View view, ViewGroup parent)
    {
        int section = 0;
        for (Object sectionKey : this.displaySections.keySet())
        {
            Adapter adapter = displaySections.get(sectionKey);
            int size = adapter.getCount() + 1;

            // The header adapter is indexed by section number, not by list position.
            if (position == 0) return displayHeaders.getView(section, view, parent);            /* Header */
            if (position < size) return adapter.getView(position - 1, view, parent);            /* Data */

            position -= size;
            section++;
        }
        return null;
    }
    public long getItemId(int position) { return position; }

    
    /**
     * One type for headers plus each section's own types, so every section gets a separate range
     * of type numbers.
     */
    public int getViewTypeCount()
    {
        int total = 1;
        for( Adapter adapter : this.displaySections.values() ) total += adapter.getViewTypeCount();

        return total;
    }
    public int getItemViewType(int position) {

        // Type 0 is reserved for headers, so section types start at 1. With sections of 2 and 1
        // types, the first uses 1-2 and the second uses 3.
        int type = 1;
        for (Object sectionKey : this.displaySections.keySet()) {

            Adapter adapter = displaySections.get(sectionKey);
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);

            // INVARIANT: These two lines at bottom --> The next section will start one view type through the new iterated uptick
            position -= size;
            type += adapter.getViewTypeCount();
        }

        return -1;
    }

    public boolean areAllItemsEnabled() { return false; }

    /**
     * Turning headers off keeps one row per section in the count. Those rows render as empty
     * views.
     */
    public void setHeadersOn(boolean on)
    {
        displayHeaders.setHeadersOn( on );
    }

    /**
     * Header rows are not counted, so a list of only empty sections is empty even though getCount
     * is positive.
     */
    public boolean isEmpty()
    {
        int total = 0;
        for( Adapter adapter : displaySections.values() ) total += adapter.getCount();

        return (total == 0);
    }
}
