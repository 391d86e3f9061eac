/*
 * Singleton holding the last tapped list position as a string, "0" until KidokuList's click
 * listener sets it.
 */
package com.evvalin.FunnyStory;

public class ListPosition {
	private static ListPosition instance = new ListPosition();

	public static ListPosition getInstance(){
		return instance;
	}
	
	private String _position;
	
	private ListPosition(){
		_position = "0";
	}
	
	public void setPosition(String pos){
		_position = pos;
	}
	
	public String getPosition(){
		return _position;
	}
}
