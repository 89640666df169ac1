/*
 * Builds list rows for a mixed list of section headers and entries, choosing the layout from each
 * item's isSection flag. A section row shows its title and has its click handling removed. An
 * entry row shows a title, summary and icon, then gets a background colour chosen by matching its
 * title against localized menu strings. A new view is inflated on every call rather than reusing
 * convertView.
 */
package com.garvanix.dictionaryplus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DictionaryListAdapter extends ArrayAdapter<ListItem> {
	
	/**
	 * The same list passed to ArrayAdapter, so getView reads items at the adapter's positions.
	 */
	private ArrayList<ListItem> items;
	private LayoutInflater inflater;
	
	public DictionaryListAdapter(Context context, ArrayList<ListItem> items) {
		super(context, 0, items);
		this.items=items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A null item returns convertView unchanged, and that value may itself be null.
        final ListItem i = items.get(position);
        if (i != null) {
            if(i.isSection()){
                // The cast holds as long as SectionItem is the item type that returns true from
                // isSection.
                SectionItem si = (SectionItem)i;
                v = inflater.inflate(R.layout.list_item_section, null);

                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
                sectionView.setText(si.getTitle());
                
            }else{
            	EntryItem ei = (EntryItem)i;
                v = inflater.inflate(R.layout.list_item_entry, null);
                LinearLayout layout=(LinearLayout) v.findViewById(R.id.layoutImage);
                final TextView title = (TextView)v.findViewById(R.id.list_item_entry_title);
                final TextView subtitle = (TextView)v.findViewById(R.id.list_item_entry_summary);
                final ImageView imageDrawable=(ImageView) v.findViewById(R.id.list_item_entry_drawable);

                if (title != null) title.setText(ei.title);
                if (subtitle != null) subtitle.setText(ei.summary);
                if(imageDrawable != null) imageDrawable.setBackgroundResource(ei.getIconResource());

                // '0' means no match. Titles are tested in order and the first match wins; with no
                // match the layout keeps its own background.
                String color="0";
                
                if(ei.getTitle().equals(getContext().getString(R.string.importFromFile))){
                	color="#99CC00";
                }else if(ei.getTitle().equals(getContext().getString(R.string.title_importFromSMS))){
                	color="#FF8800";
                }else if(ei.getTitle().equals(getContext().getString(R.string.title_importFromTwitter))){
                	color="#33B5E5";
                }else if(ei.getTitle().equals(getContext().getString(R.string.title_importFromGmail))){
                	color="#FF4444";
                }else if(ei.getTitle().equals(getContext().getString(R.string.title_importFromFacebook))){
                	color="#4b67b5";
                }else if(ei.getTitle().contains(getContext().getString(R.string.title_importFromWhatsapp))){
                    color="#1aa310";
                }else if(ei.getTitle().contains(getContext().getString(R.string.importFromTxtFile_title))){
                    color="#ff6666";
                }else if(ei.getTitle().equals(getContext().getString(R.string.manageUserDictionary))){
                	color="#33B5E5";
                }else if(ei.getTitle().equals(getContext().getString(R.string.exportOnFile))){
                	color="#ffc000";
                }else if(ei.getTitle().equals(getContext().getString(R.string.deleteUserDictionary))){
                	color="#FF6347";
                }
                
                // parseColor takes '#RRGGBB' strings, so the '0' marker must not reach it.
                if(!color.equals("0")){
                    layout.setBackgroundColor(Color.parseColor(color));
                }
            }
        }

        return v;
    }
}
