/*
 * Holds a string read from XML and a count of characters to take off its end; get returns the
 * visible prefix for a step, growing then shrinking.
 */
package com.garmevia.seen.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Typo
{
	@Element
	public String concat;
	@Element(name = "remove_until")
	public int remove;
	
	public boolean isDone;
	public int overBound;
	
	public Typo() { }

	public Typo(String concat, int remove)
	{
		this.concat = concat;
		this.remove = remove;
	}
	
	/**
	 * Example with "hello" and remove 2: get(3) is "hel", get(6) "hell", get(7) "hel" with isDone
	 * set; maxTypeIndex is 7. When remove exceeds the length, null is returned and overBound holds
	 * the excess.
	 */
	public String get(final int index)
	{
		final int length = concat.length();
		
		isDone = false;
		overBound = 0;
		
		if (index >= length)
		{
			int deleting = (index - length);
			int allowed = length;
			
			if (allowed - remove >= allowed - deleting)
			{
				allowed = length - remove;
				isDone = true;
			}
			else
			{
				allowed -= deleting;
			}
			
			if (allowed < 0)
			{
				overBound = allowed * -1;
				return null;
			}
			else return concat.substring(0, allowed);
		}

		return concat.substring(0, index);
	}
	
	public String format(Story story)
	{
		if (story != null)
			concat = story.replace(concat);
		return concat;
	}
	
	public int maxTypeIndex()
	{
		return concat.length() + remove;
	}
}
