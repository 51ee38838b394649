/*
 * Shows one tab of nodes: the tab number stored in the fragment arguments picks the layout, the
 * list view and, through the adapter, how rows look. On view creation it registers a receiver for
 * the service-ready and force-update broadcasts. The first ready broadcast fills the list from the
 * application's node collection, and each force update rebuilds the FOCUS list from the monitored
 * preferences and redraws. Tapping a row on a per-type tab flips that node's "monitor-<id>"
 * preference and posts a force update, which is how the FOCUS tab learns of the change.
 */
package com.ixdenor.android.xivclock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class NodeListFragment extends Fragment implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so only broadcasts arriving
	 * between those two calls are handled.
	 */
	private ServiceListener listener;
	/**
	 * Backing list shared with itemAdapter; the receiver fills and clears it in place.
	 */
	private ArrayList<UnspoiledNode> list = new ArrayList<UnspoiledNode>();
	private ListView listview;
	private NodeArrayAdapter itemAdapter;
	private Activity activity;
	private SharedPreferences settings;
	/**
	 * Set after the first ready broadcast so that later ones do not add the same nodes again.
	 */
	boolean populated = false;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static Fragment newInstance(int sectionNumber,Activity act) {
		// The section number goes into the arguments, where getTabId reads it back.
		NodeListFragment fragment = new NodeListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		fragment.activity = act;
		return fragment;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(listener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		int layout = getLayout();
		settings = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity());

		View rootView = inflater.inflate(layout, container, false);

		listview = getListView(rootView);

		// getTabId is passed as the adapter's section id, so the FRAGMENT_ values drive both the
		// layout and the row formatting.
		itemAdapter = new NodeArrayAdapter(getActivity(), list, getTabId());

		listview.setAdapter(itemAdapter);
		listview.setOnScrollListener(this);

		listview.setOnItemClickListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Common.BROADCAST_SERVICE_READY_ACTION);
		filter.addAction(Common.BROADCAST_FORCE_UPDATE_ACTION);

		listener = new ServiceListener();

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(listener,
				filter);

		// Only the miner tab sends the node request, so one request goes out however many tabs are
		// created.
		if (isMiner())
			Common.sendRequestNodesAction(getActivity());

		return rootView;
	}

	/**
	 * Section numbers outside 0 to 4 return 0 here and null from getListView.
	 */
	private int getLayout() {
		
		if (isMiner())
			return R.layout.fragment_miner;
		if (isBotanist())
			return R.layout.fragment_botanist;
		if (isFisher())
			return R.layout.fragment_fisher;
        if(isFocus())
            return R.layout.fragment_focus;
		if(isTT())
			return R.layout.fragment_tt;

		return 0;
	}

	private ListView getListView(View v) {

		if (isMiner())
			return v.findViewById(R.id.listViewMiner);
		if (isBotanist())
			return v.findViewById(R.id.listViewBotanist);
		if (isFisher())
			return v.findViewById(R.id.listViewFisher);
		if (isFocus())
			return v.findViewById(R.id.listViewFocus);
		if(isTT())
			return v.findViewById(R.id.listViewTT);
		return null;
	}

	private int getTabId() {
		return getArguments().getInt(ARG_SECTION_NUMBER);
	}

	private boolean isMiner() {
		return getTabId() == Common.FRAGMENT_MINER;
	}

	private boolean isBotanist() {
		return getTabId() == Common.FRAGMENT_BOTANIST;
	}

	private boolean isFisher() {
		return getTabId() == Common.FRAGMENT_FISHER;
	}
	private boolean isFocus(){ return getTabId() == Common.FRAGMENT_FOCUS; }
	private boolean isTT(){ return getTabId() == Common.FRAGMENT_TT; }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos,long id) {
    	
        //adapterView is your ListView
        if(!(isFocus())) {
            UnspoiledNode un = (UnspoiledNode) adapterView.getAdapter().getItem(pos);

            SharedPreferences.Editor editor = settings.edit();

            String key = "monitor-" + un.getId();

            if (settings.getBoolean(key, false)) {
                editor.putBoolean(key, false);
                // commit writes synchronously, so the new value is in place before the force
                // update below makes the FOCUS tab reread it.
                editor.commit();

                Toast.makeText(getAppContext(), un.getItemName() + " won't be tracked anymore.",
                        Toast.LENGTH_SHORT).show();
            } else {
                editor.putBoolean(key, true);
                editor.commit();

                Toast.makeText(getAppContext(),
                        un.getItemName() + " is now tracked inside the FOCUS tab !",
                        Toast.LENGTH_SHORT).show();
            }

            // Every registered tab receives this: FOCUS rebuilds its list, and the other tabs
            // redraw their check marks.
            Common.sendForceUpdateAction(getActivity());
        }
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only IDLE clears the flag; every other state, including unknown ones, counts as
		// scrolling.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			NodeArrayAdapter.isScrolling = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			NodeArrayAdapter.isScrolling = true;
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			NodeArrayAdapter.isScrolling = true;
			break;
		default:
			NodeArrayAdapter.isScrolling = true;
		}

	}

	public class ServiceListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Common.BROADCAST_SERVICE_READY_ACTION)) {
				if (!populated) {
					for (int i = 0; i < getAppContext().size(); i++) {
						UnspoiledNode un = getAppContext().getNodeAt(i);
						// Keeps a node when its type code equals this tab's number, or, on FOCUS,
						// when its monitor key is true; this relies on the TYPE_ and FRAGMENT_
						// values matching.
						if (un.getType() == getTabId() || isFocus()) {
							if (isFocus()) {
								if (settings.getBoolean("monitor-" + un.getId(), false)) {
									list.add(un);
								}
							} else {
								list.add(un);
							}

						}
					}
					populated = true;
					itemAdapter.notifyDataSetChanged();
				}
			}
			if (intent.getAction().equals(Common.BROADCAST_FORCE_UPDATE_ACTION)) {
				Log.i(Common.APP_TAG, "force update");

				// Checked before the list is touched, since size and getNodeAt are read from the
				// application object.
				if(getAppContext() == null) {
					Log.i(Common.APP_TAG,"Context was null");
					return;
				}

				if (isFocus()) {
					// The list is cleared and refilled rather than patched, so untracked nodes
					// drop out and newly tracked ones appear; the sort follows UnspoiledNode's
					// natural order.
					list.clear();
					for (int i = 0; i < getAppContext().size(); i++) {
						UnspoiledNode un = getAppContext().getNodeAt(i);
						String key = "monitor-" + un.getId();
						if (settings.getBoolean(key, false)) {
							list.add(un);
						}
					}
					Collections.sort(list);
				}
				// While scrolling, the other tabs' redraw waits for the next force update; their list
				// content is already current. The FOCUS list changed above, so it redraws now.
				if (!NodeArrayAdapter.isScrolling || isFocus()) {
					itemAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The application object serves both as the node collection and as the Context for toasts.
	 */
	private XivClockApplication getAppContext(){
		return (XivClockApplication)XivClockApplication.getContext();
	}

}
