package com.evvalin.FunnyStory;

/**
 * The stories whose ids are not in the stored "read" preference; all of them while nothing has
 * been read. Paging, rows and reloads are KidokuList's.
 */
public class MidokuList extends KidokuList {
	@Override
	boolean kidoku() {
		return false;
	}
}
