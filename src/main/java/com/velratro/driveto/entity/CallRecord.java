/*
 * Plain holder for one call record (id, name, phone, time), set and read through accessors without
 * checks; fields start as 0 or null.
 */
package com.velratro.driveto.entity;

/**
 * 通话记录
 */
public class CallRecord {
	private int id;
	private String name;
	private String phone;
	private long time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
