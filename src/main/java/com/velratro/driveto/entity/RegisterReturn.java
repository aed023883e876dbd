/*
 * Mutable holder for a registration result: a return value, an operation type, a user ID and a
 * phone number, each with a getter and setter.
 */
package com.velratro.driveto.entity;

public class RegisterReturn {
	

	/**
	 * The ints start at 0 and PhoneNo starts at an empty string, so a field that was never set
	 * reads back as that value and not as null.
	 */
	private int Return = 0;
	private int OperType = 0;
	private int UserID = 0;
	private String PhoneNo = "";
	
	public int getReturn() {
		return Return;
	}
	public void setReturn(int returnValue) {
		this.Return = returnValue;
	}
	public int getOperType() {
		return OperType;
	}
	public void setOperType(int operType) {
		this.OperType = operType;
	}
	public int getUserID() {
		return UserID;
	}
	public void setUserID(int userID) {
		this.UserID = userID;
	}
	public String getPhoneNo() {
		return PhoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.PhoneNo = phoneNo;
	}
	
	

}
