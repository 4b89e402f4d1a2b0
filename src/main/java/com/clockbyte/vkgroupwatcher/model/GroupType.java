/*
 * Two group kinds with int codes 0 and 1 used in parcels; get maps any unknown code, e.g. 5, to
 * GROUP.
 */
package com.clockbyte.vkgroupwatcher.model;

public enum GroupType {
	
	GROUP(0), 
	PAGE(1);
	
	GroupType(int value){
		this.value = value;
	}
	
	int value;

	public int getValue() {
		return value;
	}
	
	public static GroupType get(int value){
		switch (value) {
		case 0:
			return GROUP;
		case 1:
			return PAGE;
		default:
			return GROUP;
		}
		
	}

}
