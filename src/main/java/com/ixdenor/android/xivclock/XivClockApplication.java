package com.ixdenor.android.xivclock;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

/**
 * The application object. It holds the node list that ClockServiceThread fills from the XML and
 * that every tab reads.
 */
public class XivClockApplication extends Application {

	private static XivClockApplication instance;
	private ArrayList<UnspoiledNode> nodes = new ArrayList<UnspoiledNode>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}

	public void add(UnspoiledNode node) {
		nodes.add(node);
	}

	public void purge() {
		nodes.clear();
	}

	public int size() {
		return nodes.size();
	}

	public UnspoiledNode getNodeAt(int index) {
		return nodes.get(index);
	}

	/**
	 * The list itself, so sorting it orders the nodes in place.
	 */
	public ArrayList<UnspoiledNode> getList() {
		return nodes;
	}
}
