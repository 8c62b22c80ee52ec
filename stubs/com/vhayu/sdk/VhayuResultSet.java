/*
 * Stand-in for the Vhayu SDK's result set, which no registry serves: the rows of one answer.
 */
package com.vhayu.sdk;

import java.util.ArrayList;
import java.util.List;

public class VhayuResultSet
{
	private final List<Object> rows = new ArrayList<>();

	void add(Object row)
	{
		rows.add(row);
	}

	public int size()
	{
		return rows.size();
	}

	public Object get(int i)
	{
		return rows.get(i);
	}
}
