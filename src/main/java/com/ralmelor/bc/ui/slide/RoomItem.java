/*
 * Holds one room row for the kid list by copying an id, name, kid list and room info from either a
 * BCUser or a BCChildCareRoomInfo. KidItem's room constructor wraps a RoomItem, and ListKidAdapter
 * displays its name.
 */
package com.ralmelor.bc.ui.slide;

import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;

import java.util.List;

/**
 * Represent a classroom in list.
 */
public class RoomItem {
	private long userId;
	private List<BCKid> listKids;
	private String name;
	private BCChildCareRoomInfo roomInfo;

	/**
	 * The user's kids list and roomInfo are stored by reference, so this item shares them with the
	 * user.
	 */
	public RoomItem(BCUser user) {
		this.userId = user.userId;
		this.name = user.name;
		this.listKids = user.kids;
		this.roomInfo = user.roomInfo;
	}

	/**
	 * The room info object itself becomes roomInfo, and the kids come from its getKids().
	 */
	public RoomItem(BCChildCareRoomInfo user) {
		this.userId = user.userId;
		this.name = user.name;
		this.listKids = user.getKids();
		this.roomInfo = user;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public List<BCKid> getListKids() {
		return listKids;
	}

	public void setListKids(List<BCKid> listKids) {
		this.listKids = listKids;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BCChildCareRoomInfo getRoomInfo() {
		return roomInfo;
	}

	public void setRoomInfo(BCChildCareRoomInfo roomInfo) {
		this.roomInfo = roomInfo;
	}
}
