/*
 * Binds UnspoiledNode objects to list rows, one row per node, and reuses inflated rows through a
 * ViewHolder stored in each row's tag. Each row shows the item name, a slot-and-stars line for
 * miner and botanist nodes, the location with its spawn time, and a countdown whose text, colour
 * and side marker follow the node's state. The section id given at construction switches on the
 * FOCUS tab format. The shared preferences supply both the monitored flags written by
 * NodeListFragment and the AM/PM choice.
 */
package com.ixdenor.android.xivclock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NodeArrayAdapter extends ArrayAdapter<UnspoiledNode> {
	/**
	 * This is the same list object handed to the superclass, so the owning fragment can change it
	 * in place and then call notifyDataSetChanged.
	 */
	private List<UnspoiledNode> nodes = new ArrayList<UnspoiledNode>();
	
	private final Context context;

	/**
	 * Default preferences: "monitor-<id>" keys mark tracked nodes, and pref_useAMPM picks the
	 * spawn-time format.
	 */
	SharedPreferences settings;
	private int sectionId;
	boolean checked = false;
	/**
	 * Static, so every adapter shares one flag; NodeListFragment sets it from the scroll state and
	 * reads it to hold back redraws.
	 */
	public static boolean isScrolling = false;

	
  public NodeArrayAdapter(Context context, ArrayList<UnspoiledNode> values,int section) {
    super(context, R.layout.rowlayout, values);
    this.context = context;
    this.nodes = values;
    this.sectionId = section;
	  settings = PreferenceManager.getDefaultSharedPreferences(context);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	  ViewHolder holder;
	  
	  // A null convertView means there is no row to recycle, so a new one is inflated and its
	  // subviews are looked up once; recycled rows reuse the holder from their tag.
	  if(convertView==null)
	  {
		  LayoutInflater inflater = (LayoutInflater) context
		          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  convertView = inflater.inflate(R.layout.rowlayout, parent, false);
		  holder = new ViewHolder();
		  
		   // Store the reference of subviews.
		  holder.itemName = convertView
				  .findViewById(R.id.itemNameLabel);
		  
		  holder.itemExtra = convertView
				  .findViewById(R.id.itemExtraLabel);
		  
		  holder.itemLocation = convertView
				  .findViewById(R.id.itemLocationLabel);

		  holder.itemTime = convertView
				  .findViewById(R.id.itemTimeLabel);
		  
		  holder.marker = convertView
				  .findViewById(R.id.marker);
		  
		  convertView.setTag(holder);

	  }
	  else {
		  holder = (ViewHolder) convertView.getTag();
	  }
	  
	  final UnspoiledNode item = nodes.get(position);
	  
	  // The check mark flags tracked nodes only on the per-type tabs, since every row on FOCUS is
	  // tracked.
	  if(settings.getBoolean("monitor-" + item.getId(), false) && sectionId != Common.FRAGMENT_FOCUS)
	  {
		  holder.itemName.setText("\u2713"+item.getItemName());
	  }
	  else
	  {
		  holder.itemName.setText(item.getItemName());
	  }
	  
	  // Fisher and TT rows get no slot or stars, but the text is still cleared because a recycled
	  // row may carry another node's text.
	  if(nodes.get(position).getType() == Common.TYPE_FISHER || 
		nodes.get(position).getType() == Common.TYPE_TT)
	  {
		  holder.itemExtra.setText("");
	  }
      else
	  {
          // Slot 0 means the item has no fixed slot
          if(nodes.get(position).getSlot() == 0)
              holder.itemExtra.setText("[RANDOM] " + Common.starsToString(nodes.get(position).getStars()) );
          else
              holder.itemExtra.setText("[" + nodes.get(position).getSlot() + "] " + Common.starsToString(nodes.get(position).getStars()) );
	  }
	  // Each setText here must run for every row, because recycled views keep whatever the
	  // previous node wrote.
	  if(settings.getBoolean("pref_useAMPM",false))
          holder.itemLocation.setText(nodes.get(position).getLocation() + " - " + nodes.get(position).getSpawnTimeAmPm());
      else
          holder.itemLocation.setText(nodes.get(position).getLocation() + " - " + nodes.get(position).getSpawnTime());

      // On FOCUS, nodes of all types share one list, so the location text is replaced by the
      // location plus a type tag, dropping the spawn time set above; a miner at location X shows
      // "X (MIN)".
      if(sectionId == Common.FRAGMENT_FOCUS)
      {
          if(nodes.get(position).getType() == Common.TYPE_MINER)
          {
              holder.itemLocation.setText(nodes.get(position).getLocation() + " (MIN)");
          }

          if(nodes.get(position).getType() == Common.TYPE_BOTANIST)
          {
              holder.itemLocation.setText(nodes.get(position).getLocation() + " (BTN)");
          }

          if(nodes.get(position).getType() == Common.TYPE_FISHER)
          {
              holder.itemLocation.setText(nodes.get(position).getLocation() + " (FSH)");
          }

          if(nodes.get(position).getType() == Common.TYPE_TT)
          {
              holder.itemLocation.setText(nodes.get(position).getLocation() + " (TT)");
          }
      }


	  // ACTIVE shows the remaining time in green; INACTIVE and INCOMING both show the time to the
	  // next spawn, in black or orange.
	  if(nodes.get(position).getState() == Common.STATE_ACTIVE)
	  {
		  holder.itemTime.setText("Active for " + nodes.get(position).getTimeLeft());
		  holder.itemTime.setTextColor(context.getResources().getColor(R.color.active_green));
	  }
	  if(nodes.get(position).getState() == Common.STATE_INACTIVE)
	  {
		  holder.itemTime.setText("Next in " + nodes.get(position).getNextSpawn());
		  holder.itemTime.setTextColor(context.getResources().getColor(R.color.black));

	  }
	  if(nodes.get(position).getState() == Common.STATE_INCOMING)
	  {
		  holder.itemTime.setText("Next in " + nodes.get(position).getNextSpawn());
		  holder.itemTime.setTextColor(context.getResources().getColor(R.color.incoming_orange));
	  }
	  
	  setMarkerColor(nodes.get(position).getState(),holder);

	  return convertView;
  }
  
  /**
   * Picks the marker's background drawable using the same three state codes as the time text.
   */
  @SuppressLint("NewApi")
  public void setMarkerColor(int state,ViewHolder view)
  {
      if(state == Common.STATE_ACTIVE)
          view.marker.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.marker_active));
      if(state == Common.STATE_INACTIVE)
          view.marker.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.marker_inactive));
      if(state == Common.STATE_INCOMING)
          view.marker.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.marker_incoming));
  }

  public void setMarked(boolean marked)
    {
        this.checked = marked;
    }

  /**
   * Caches a row's subviews so that findViewById runs only when the row is first inflated.
   */
  static class ViewHolder {
	  public TextView itemName;
	  public TextView itemExtra;
	  public TextView itemLocation;
	  public TextView itemTime;
	  public LinearLayout marker;
  }
}
