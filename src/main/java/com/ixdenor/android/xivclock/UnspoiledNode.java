/*
 * Holds one gatherable item's data: its ID, name, place, type, spawn time as "HH:mm", duration in
 * hours, state, slot and stars. It also holds two countdowns in real seconds, which
 * ClockServiceThread sets and the two display getters format. The full constructor also stores a
 * 12-hour form of the spawn time. compareTo orders nodes by state first, then by time until spawn.
 */
package com.ixdenor.android.xivclock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UnspoiledNode implements Comparable {
	
	private int id;
	private String itemName;
	private String location;
	private int type;
	/**
	 * Hours the node stays up after its spawn hour; ClockServiceThread adds it to getHour to get
	 * the expire hour.
	 */
	private int duration;
	private String spawnTime;
	private String spawnTimeAmPm;
	private int state; //0=active 1=upcoming, 2=expire
	private int slot;
	private int stars;
	/**
	 * Real seconds until the next spawn, written through setCountdown on each Eorzean minute.
	 */
	private int countdown;
	/**
	 * Real seconds until the expire hour, written through setDurationLeftCountdown.
	 */
	private int durationLeft;
	
	/**
	 * spawnTime and spawnTimeAmPm stay null here, so getHour needs setSpawnTime called first.
	 */
	public UnspoiledNode() {
		this.id = 0;
		this.itemName = "unknown item";
		this.location = "unknown location";
		this.type = 0;
		this.state = Common.STATE_INCOMING;
		this.slot = 1;
		this.stars = 0;
		this.countdown = 0;
		this.durationLeft = 0;
	}
	public UnspoiledNode(int id, String item, String loc, int type, String spawn, int state, int slot, int stars, int duration) {
		this.id = id;
		this.itemName = item;
		this.location = loc;
		this.type = type;
		this.spawnTime = spawn;
		this.state = state;
		this.slot = slot;
		this.stars = stars;
		this.countdown = 0;
		this.durationLeft = 0;
		this.duration = duration;

        // Re-reads the 24-hour spawn string and formats it in 12-hour form, so "14:00" becomes
        // "02:00 PM" in an English locale.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Date date = null;
        try {
            date = df.parse(spawn);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat ampm = new SimpleDateFormat("hh:mm a");
        this.spawnTimeAmPm = ampm.format(date);
	}
	
	public int getCountdownRaw() {
		return countdown;
	}
	public int getDurationLeftRaw() {
		return durationLeft;
	}
	public void setCountdown(int seconds) {
		this.countdown = seconds;
	}
	public void setDurationLeftCountdown(int seconds) {
		this.durationLeft = seconds;
	}	
	public String getNextSpawn() {
		// Counts under 60 show as seconds. Longer counts show whole minutes, truncated, so 125
		// gives "2 min".
		return (countdown < 60) ? String.format("%02d sec", (countdown % 60)) : String.format("%d min", (countdown / 60)) ;
	}
	/**
	 * Uses the same rules for the time left before expiry: 45 gives "45 sec" and 3599 gives "59
	 * min".
	 */
	public String getTimeLeft() {
		return (durationLeft < 60) ? String.format("%02d sec", (durationLeft % 60)) : String.format("%d min", (durationLeft / 60)) ;
	}	
	/**
	 * Takes the text before the first colon, so "08:00" gives 8; it throws if spawnTime is null or
	 * that part is not a number.
	 */
	public int getHour() {
		return Integer.parseInt(spawnTime.split(":")[0]);
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getSpawnTime() {
		return spawnTime;
	}

    public String getSpawnTimeAmPm() {
        return spawnTimeAmPm;
    }
	public void setSpawnTime(String spawnTime) {
		this.spawnTime = spawnTime;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getSlot() {
		return slot;
	}
	public void setSlot(int slot) {
		this.slot = slot;
	}
	public int getStars() {
		return stars;
	}
	public void setStars(int stars) {
		this.stars = stars;
	}
	/**
	 * Lower state sorts first, and within one state the smaller countdown sorts first; any other
	 * type throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		UnspoiledNode un = (UnspoiledNode)o;

		if(this.state < un.getState()) {
			return -1;
		}
		else if(this.state > un.getState()) {
			return 1;
		}
		else if(this.countdown < un.countdown) {
			return -1;
		}
		else if(this.countdown > un.countdown) {
			return 1;
		}
		return 0;
	}
	public int getDuration() {
		return duration;
	}

}
