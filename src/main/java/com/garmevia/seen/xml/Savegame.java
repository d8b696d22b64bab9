/*
 * Snapshots a running Story into an XML-serializable record and stores it as save.xml plus PNG
 * images in a numbered slot directory under the app's files directory, and reads such slots back.
 * The static save(index, context, story) path reads any old save in the slot to carry over
 * buildNumber, then calls initialize with the story so plug copies chapter, name, variable, choice
 * and chat state and the playing sounds are captured, then writes through save(). Objects built by
 * the Simple Persister have no index or context, so read calls nullify to set them before
 * drawable, clear, save or prepareSounds are used, since these resolve paths through dir() or need
 * the context. The number of usable slots comes from a shared preference, default three, unless
 * everything is unlocked.
 */
package com.garmevia.seen.xml;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.garmevia.seen.R;
import com.garmevia.seen.ShopFragment;
import com.garmevia.seen.util.CustomName;
import com.garmevia.seen.util.SoundManager;
import com.garmevia.seen.view.ChatView;
import com.garmevia.seen.view.MessageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root
public class Savegame
{
	/**
	 * Format of lastPlayTime; getSaveViewTime relies on its single space separating the date part
	 * from the time part and on the year being the first four characters.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Not annotated, so it is not written to XML; it selects the slot directory and is set only by
	 * initialize or nullify.
	 */
	private int index;
	/**
	 * Each entry reads "chapterNumber:choice,choice,..." with a 1-based chapter number, built by
	 * plug and parsed back by choiceList().
	 */
	@ElementList(entry = "choices", inline = true, required = false)
	private List<String> choiceList;	
	@ElementList(entry = "custom_name", inline = true, required = false)
	private List<Name> customNames;
	@ElementList(entry = "variable", inline = true, required = false)
	private List<Variable> varList;
	@ElementList(entry = "cv_msg", inline = true, required = false)
	private List<Message> cvMsgList;
	@ElementList(entry = "sound", inline = true, required = false)
	private List<Sound> soundList;
	/**
	 * Maps image file names to the drawables that saveDrawableMap writes as PNGs; filled only by
	 * plug and not serialized, and its initializer gives deserialized instances an empty map as
	 * well.
	 */
	private Map<String, Drawable> drawableMap = new HashMap<>();
	private Context context;
	
	/**
	 * Kept from the first save of a slot: plug only fills it while it is zero or less, and the
	 * static save copies the old slot's value in before plug runs.
	 */
	@Element(required = false)
	private int buildNumber; 
	
	@Element
	public String storyLoc;
	@Element
	public int indChapterNo;
	@Element
	public int curChapterIndex;
	@Element
	public int propChapterIndex;
	/**
	 * Comma-separated chapter numbers, split apart by crossedChapters.
	 */
	@Element
	private String crossedChapterNos;
	@Element
	public boolean chapterOngoing;
	@Element(required = false)
	public String cacheChapterTitle;
	@Element(required = false)
	private boolean playerMessageSending;
	@Element(required = false)
	public String ch_realTime;
	@Element(required = false)
	public String ch_date;
	@Element(required = false)
	public int ch_msgIndex;
	@Element(required = false)
	public String ch_msgrName;
	@Element(required = false)
	public boolean real_talk;
	@Element(required = false)
	public String real_talk_bg;
	@Element(required = false)
	public String real_talk_stat;
	@Element(required = false)
	public String real_talk_st;
	@Element(required = false)
	public int limit_duration;
	@Element(required = false)
	public boolean limit_extend;
	@Element(required = false)
	public String limit_action;
	@Element(required = false)
	public int interrupt_state;
	/**
	 * Defaults to true, which is the value kept when a save.xml lacks this element.
	 */
	@Element(required = false)
	public boolean show_activity = true;
	
	/**
	 * Stamped by save() just before serialization, in DATE_FORMAT.
	 */
	@Element
	public String lastPlayTime;
	@Element(required = false)
	public boolean finished;
	/**
	 * File name of the chat view's image, "cv.png" when plug found one; otherwise unset, so
	 * chatViewDrawable returns null.
	 */
	@Element(required = false)
	private String cv_drawable;
	
	public Savegame() { }
	
	/**
	 * Takes the lowest free slot; when every allowed slot is taken it only shows a toast, leaving
	 * index zero, context null and the lists null.
	 */
	public Savegame(Context context)
	{
		int bestIndex = Savegame.getBestIndex(context);
		
		if (bestIndex >= 0)
			initialize(bestIndex, context);
		else Toast.makeText(context, "Maximum number of saves reached", Toast.LENGTH_SHORT).show();
	}
	
	public void initialize(int index, Context context)
	{
		initialize(index, context, null);
	}
	
	/**
	 * Replaces all five lists with empty ones, so earlier content is dropped; with a story, plug
	 * fills them and one Sound per SoundManager entry records that player's state.
	 */
	public void initialize(int index, Context context, Story story)
	{
		this.index = index;
		this.context = context;
		
		customNames = new ArrayList<>();
		varList = new ArrayList<>();
		choiceList = new ArrayList<>();
		cvMsgList = new ArrayList<>();
		soundList = new ArrayList<>();
		
		if (story != null)
		{
			plug(story);
			
			// Create sounds list out of SoundManager map.
			for (Map.Entry<String, MediaPlayer> kvp : SoundManager.map().entrySet())
				soundList.add(new Sound(kvp.getKey()));
		}
	}
	
	/**
	 * Used after deserialization: Simple leaves an optional inline list null when the XML has no
	 * entries for it, and this turns each missing list into an empty one while keeping those that
	 * were read.
	 */
	public void nullify(int index, Context context)
	{
		this.index = index;
		this.context = context;

		if (customNames == null)
			customNames = new ArrayList<>();

		if (varList == null)
			varList = new ArrayList<>();

		if (choiceList == null)
			choiceList = new ArrayList<>();
		
		if (cvMsgList == null)
			cvMsgList = new ArrayList<>();
		
		if (soundList == null)
			soundList = new ArrayList<>();
	}
	
	public int getIndex() { return index; }
	
	/**
	 * Example: "1,3" gives [1, 3]; a null field gives an empty list.
	 */
	public List<Integer> crossedChapters()
	{
		List<Integer> crossed = new ArrayList<>();
		
		if (crossedChapterNos != null)
		{
			final String[] cn = crossedChapterNos.split(",");
			
			for (final String n : cn)
				crossed.add(Integer.valueOf(n));
		}
		
		return crossed;
	}
	
	/**
	 * Resolves the name inside this slot's directory, so context must be set; null, empty and the
	 * literal "null" give no drawable instead of a file lookup.
	 */
	public Drawable drawable(final String file)
	{
		if (file == null || file.isEmpty() || file.equals("null"))
			return null;

		String absFileName = dir() + file;
		return new BitmapDrawable(context.getResources(), absFileName);
	}
	
	public Drawable chatViewDrawable() { return drawable(cv_drawable); }
	
	/**
	 * Decodes each icon file anew on every call; names without an icon map to a CustomName with a
	 * null drawable.
	 */
	public Map<String, CustomName> customNameMap()
	{
		Map<String, CustomName> map = new HashMap<>();
		
		for (Name n : customNames)
			map.put(n.key, new CustomName(n.full, n.nick, drawable(n.drawable)));
		
		return map;
	}
	
	/**
	 * Returns the first entry whose key matches, or null; withIcon false skips reading the image
	 * file.
	 */
	public CustomName getCustomName(String key, boolean withIcon)
	{
		for (Name n : customNames)		
			if (key.equals(n.key))
			{
				Drawable draw = null;
				
				if (withIcon)
					draw = drawable(n.drawable);
				
				return new CustomName(n.full, n.nick, draw);
			}
		
		return null;
	}
	
	public Map<String, String> variableMap()
	{
		Map<String, String> map = new HashMap<>();
		
		for (Variable v : varList)
			map.put(v.key, v.value);
		
		return map;
	}

	public List<int[]> choiceList()
	{
		final List<int[]> cl = new ArrayList<>();
		
		for (final String buffer : choiceList)
		{
			// Example: "3:1,0" yields index 3 and the array [1, 0], which lands at position 2 of
			// the result.
			final int indexOfColon = buffer.indexOf(":");
			final int index = Integer.valueOf(buffer.substring(0, indexOfColon));
			final String[] iArEl = buffer.substring(indexOfColon + 1).split(",");
			final int[] iAr = new int[iArEl.length];
			
			for (int i = 0; i < iArEl.length; i++)
				iAr[i] = Integer.valueOf(iArEl[i]);
			
			// Each array goes to its chapter's position; a chapter stored without a row (one with
			// no messages, see plug) gets an empty array.
			while (cl.size() < index)
				cl.add(new int[0]);
			
			cl.set(index - 1, iAr);
		}
		
		return cl;		
	}
	
	public List<Message> getMessages() { return this.cvMsgList; }
	
	/**
	 * Null when the chat list is empty.
	 */
	public Message getLastMessage()
	{
		int size = cvMsgList.size();
		
		return (size > 0) ? cvMsgList.get(size - 1) : null;
	}
	
	public boolean isPlayerMessageSending() { return this.playerMessageSending; }
	
	/**
	 * Copies the story's state into the serialized fields and registers images in drawableMap for
	 * save() to write; each list is replaced only when the story has entries for it, otherwise the
	 * current list stays.
	 */
	public void plug(Story story)
	{
		storyLoc = story.getLocation();
		indChapterNo = story.indChapterNo;
		curChapterIndex = story.getChapterIndex();
		propChapterIndex = story.getProposedChapterIndex();
		crossedChapterNos = story.parseCrossedChapters();
		chapterOngoing =  story.chapterOngoing;
		cacheChapterTitle = story.getCurrentChapter().name;
		
		// A positive value, copied from an earlier save by the static save, is kept instead of
		// being replaced with the story's current build.
		if (buildNumber <= 0)
			buildNumber = story.getBuildNumber();
		
		Map<String, CustomName> cnMap = story.getCustomNameMap();
		Map<String, String> varMap = story.getVariableMap();
		List<int[]> chapterChoiceList = story.getChapterChoiceList();
		
		if (cnMap != null && !cnMap.isEmpty())
		{
			// First we initialize the list
			customNames = new ArrayList<>();
			
			for (Map.Entry<String, CustomName> kvp : cnMap.entrySet())
			{
				CustomName cn = kvp.getValue();
				Name name;
				Drawable drawable = kvp.getValue().getDrawable();
				String drawableFileName = null;
				
				if (drawable != null)
				{
					// A fresh random file name per icon; the Name built below stores it, so the
					// XML points to the PNG that saveDrawableMap writes under that name.
					drawableFileName = generateRandomDrawableId();
					drawableMap.put(drawableFileName, drawable);
				}
				
				name = new Name(kvp.getKey(), cn.getFull(), cn.getNick(), drawableFileName);
				customNames.add(name);
			}
		}
		
		if (varMap != null && !varMap.isEmpty())
		{
			varList = new ArrayList<>();
			
			for (Map.Entry<String, String> var : varMap.entrySet())
				varList.add(new Variable(var.getKey(), var.getValue()));
		}
		
		if (chapterChoiceList != null && !chapterChoiceList.isEmpty())
		{
			choiceList = new ArrayList<>();

			for (int i = 0; i < chapterChoiceList.size(); i++)
			{
				// Chapter numbers are 1-based: position 0 with choices [2, 0] becomes "1:2,0".
				String buffer = (i + 1) + ":";
				int[] arr = chapterChoiceList.get(i);
				String chosen = "";
				
				for (int i2 : arr)
					chosen += "," + i2;
				
				try
				{
					// An empty choice array leaves chosen empty, so substring(1) throws and that
					// chapter is skipped; later entries still use their own i + 1, by which
					// choiceList puts them back in place.
					buffer += chosen.substring(1);
					choiceList.add(buffer);					
				}
				catch (StringIndexOutOfBoundsException e) { }
			}
		}
		
		// Chapter and chat details are captured only while a chapter is current; with a negative
		// index these fields are left as they are.
		if (curChapterIndex >= 0)
		{
			Chapter c = story.getCurrentChapter();
			ch_msgrName = story.act.getMsgrName();
			ch_realTime = c.getRealTime();
			ch_msgIndex = c.getMessageIndex();
			ch_date = c.date;
			real_talk = story.act.getRealTalkMode();
			real_talk_bg = story.act.getRealTalkBackground();
			real_talk_stat = story.act.getRealTalkStat();
			real_talk_st = story.act.getRealTalkScaleType();
			interrupt_state = c.getInterruptState();
			show_activity = story.act.isActivityShown();
			limit_duration = c.getLimitDuration();
			limit_action = c.getLimitAction();
			limit_extend = c.isLimitExtended();
			playerMessageSending = c.isPlayerMessageSending();
			
			ChatView cv = story.getChatView();
			Drawable cvd = cv.getMsgrDrawable();
			
			if (cvd != null)
			{
				// The chat view image always uses the fixed name "cv.png", which clear removes
				// before the next save writes it again.
				cv_drawable = "cv.png";
				drawableMap.put(cv_drawable, cvd);
			}
			
			MessageView[] mvArr = cv.getAllMessages();
			
			if (mvArr != null && mvArr.length > 0)
			{
				cvMsgList = new ArrayList<>();
				
				// Example: with five messages, the fifth from the player and ch_msgIndex 4, that
				// fifth message is stored as SENDING whatever status its view reports.
				for (int i = 0; i < mvArr.length; i++)
				{
					MessageView mv = mvArr[i];
					int msgSendStatus = mv.getSendStatus();
					// A player message that is the last one and sits at the current message index
					// is saved with status SENDING.
					msgSendStatus = (i + 1 == mvArr.length && mv.isPlayer() && ch_msgIndex == i) ? MessageView.SENDING : msgSendStatus;
					
					cvMsgList.add(new Message(mv.getSenderType(), mv.getRawContent(), mv.getPhotoFile(),
							mv.getTime(), msgSendStatus, mv.getLinkify()));
				}
			}
		}
	}
	
	/**
	 * Same calendar date gives the time of day as "h:mm a"; within the last seven days and before
	 * now gives the abbreviated weekday; the same year gives abbreviated month and day; anything
	 * else gives only the year. Dates are compared as the strings before the space, years as their
	 * first four characters.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getSaveViewTime()
	{
		ParsePosition pp = new ParsePosition(0);
		Date nowDate = new Date();
		// With a ParsePosition, parse reports a bad string by returning null rather than throwing.
		Date lastPlayed = DATE_FORMAT.parse(lastPlayTime, pp);

		String nowTime = DATE_FORMAT.format(new Date());

		int blankIndNow = nowTime.indexOf(" ");
		int blankIndLast = lastPlayTime.indexOf(" ");

		String dateNow = nowTime.substring(0, blankIndNow);
		String dateLastPlayed = lastPlayTime.substring(0, blankIndLast);
		
		if (dateNow.equals(dateLastPlayed))
			return new SimpleDateFormat("h:mm a").format(lastPlayed);

		String toDisplay;

		Calendar c = Calendar.getInstance();
		// The cutoff is exactly seven days before now, time of day included.
		c.add(Calendar.DATE, -7);
		
		// The check against nowDate leaves out times later than now, which fall through to the
		// month or year form.
		if (c.getTime().before(lastPlayed) && nowDate.after(lastPlayed))
		{
			toDisplay = String.format("%ta", lastPlayed); // Day of the week
		}
		else
		{
			String nowYear = dateNow.substring(0, 4); // YYYY
			String lastPlayedYear = dateLastPlayed.substring(0, 4); // YYYY
			
			if (nowYear.equals(lastPlayedYear))
			{
				toDisplay = String.format("%tb %<te", lastPlayed); // Month Day
			}
			else
			{
				toDisplay = lastPlayedYear;
			}
		}

		return toDisplay;
	}
	
	public int getBuildNumber() { return buildNumber; }
	
	/**
	 * Recreates each saved player through SoundManager with its loop flag, volume and position; it
	 * uses context and storyLoc, so it needs an instance that has been through read or initialize.
	 */
	public void prepareSounds()
	{
		for (Sound s : soundList)
		{
			s.prepare(context, storyLoc);
		}
	}
	
	/**
	 * Starts again, by file name, only the sounds that were playing when the save was made.
	 */
	public void resumeSounds()
	{
		for (Sound s : soundList)
		{
			if (!s.paused)
				SoundManager.play(s.file);
		}
	}
	
	/**
	 * Deletes each entry of this slot's directory but keeps the directory, which dir() creates if
	 * missing; afterwards isTaken reports the slot as free because save.xml is gone.
	 */
	public void clear()
	{
		File saveDir = new File(dir());
		
		if (saveDir.exists() && saveDir.isDirectory())
		{
			for (String s : saveDir.list())
			{
				File f = new File(saveDir, s);
				f.delete();
			}
		}
	}
	
	/**
	 * Order matters: the XML is built before clear removes the old files, so a failure to
	 * serialize keeps the old save; clear removes the old PNGs before the XML and the current
	 * images are written. Any failure is only logged, so a failed write may leave the slot partly
	 * written.
	 */
	public void save()
	{
		// Set before serializing so the timestamp is part of the written XML.
		lastPlayTime = DATE_FORMAT.format(new Date());
		
		final File savedata = new File(dir() + "save.xml");
		Serializer serializer = new Persister();
		
		try
		{
			final ByteArrayOutputStream xml = new ByteArrayOutputStream();
			serializer.write(this, xml);
			clear();
			savedata.createNewFile();
			final OutputStream oStream = new FileOutputStream(savedata);
			oStream.write(xml.toByteArray());
			oStream.close();
			// Writes the images collected by plug, whose file names the XML already references.
			saveDrawableMap();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Writes each entry as a PNG named by its key in the slot directory; PNG is lossless, so the
	 * quality argument 90 has no effect, and setHasAlpha keeps the transparency channel.
	 */
	private void saveDrawableMap() throws Exception
	{
		if (drawableMap.isEmpty()) return;
		
		for (Map.Entry<String, Drawable> de : drawableMap.entrySet())
		{
			final String fileName = de.getKey();
			final Bitmap b = drawableToBitmap(de.getValue());
			
			if (b == null) throw new Exception("SaveGame.drawableToBitmap returned null");
			
			final String saveLocation = dir() + fileName;
			final File f = new File(saveLocation);
			f.createNewFile();
			final OutputStream oStream = new FileOutputStream(saveLocation);
			b.setHasAlpha(true);
			b.compress(Bitmap.CompressFormat.PNG, 90, oStream);
			oStream.close();
		}
	}
	
	/**
	 * Reuses a BitmapDrawable's own bitmap; any other drawable is drawn onto a new ARGB_8888
	 * bitmap of its intrinsic size, or onto 1x1 when it reports no size, as a plain color drawable
	 * does.
	 */
	private Bitmap drawableToBitmap(Drawable drawable)
	{
	    if (drawable instanceof BitmapDrawable)
	    {
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
	        if(bitmapDrawable.getBitmap() != null)
	            return bitmapDrawable.getBitmap();
	    }

	    Bitmap bitmap;
	    if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
	        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
	    else
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    
	    Canvas canvas = new Canvas(bitmap); 
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);
	    return bitmap;
	}
	
	private String dir() { return dir(index, context); }
	private static String dir(Context context) { return dir(-1, context); }
	/**
	 * Example: index 2 gives "<filesDir>/2/" and a negative index the files directory itself; the
	 * directory is created as a side effect, so even read and isTaken can leave an empty slot
	 * directory behind.
	 */
	private static String dir(int index, Context context)
	{
		final String parentDir = context.getFilesDir().getAbsolutePath() + File.separator + ((index >= 0) ? index : "");
		final File saveDir = new File(parentDir);
		
		if (!saveDir.exists()) saveDir.mkdirs();
		
		return parentDir + File.separator;
	}
	
	/**
	 * Returns null on any failure, including a missing save.xml; on success nullify attaches index
	 * and context.
	 */
	public static Savegame read(int index, Context context)
	{
		Serializer serializer = new Persister();
		File file = new File(Savegame.dir(index, context) + "save.xml");

		try
		{
			Savegame save = serializer.read(Savegame.class, file);
			save.nullify(index, context);
			return save;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Only directories whose names parse as non-negative integers count as slots; slots without a
	 * readable save.xml, such as ones emptied by clear, are dropped, and the order is whatever
	 * listFiles returns.
	 */
	public static List<Savegame> readAll(Context context)
	{
		String dir = Savegame.dir(context);
		// Only numbered save directories are accepted
		File[] dirFiles = new File(dir).listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory())
					try
					{
						int index = Integer.parseInt(file.getName());
						return index >= 0;
					} catch (NumberFormatException e) {}
				return false;
			}
		});
		
		List<Savegame> list = new ArrayList<Savegame>();
		
		for (int i = 0; i < dirFiles.length; i++)
		{
			Savegame s = read(Integer.parseInt(dirFiles[i].getName()), context);
			if (s != null) list.add(s);
		}
		
		return list;
	}
	
	@Deprecated
	public static void save(int index)
	{
		// Uses the story's activity as the context.
		save(index, Story.instance().act);
	}
	
	public static void save(int index, Context context)
	{
		save(index, context, Story.instance());
	}
	
	/**
	 * The fresh instance inherits the old slot's buildNumber before initialize runs plug, so plug
	 * keeps it; with no readable old save the story's build number is used.
	 */
	public static void save(int index, Context context, Story story)
	{
		Savegame newSave = new Savegame(), oldSave = read(index, context);
		
		if (oldSave != null)
			newSave.buildNumber = oldSave.buildNumber;
		
		newSave.initialize(index, context, story);
		newSave.save();
	}
	
	/**
	 * Initializing without a story only sets index and context, which is all clear needs.
	 */
	public static void clear(int index, Context context)
	{
		Savegame s = new Savegame();
		s.initialize(index, context);
		s.clear();
	}
	
	/**
	 * A slot counts as taken only when its save.xml exists.
	 */
	public static boolean isTaken(int index, Context context)
	{
		return new File(Savegame.dir(index, context) + "save.xml").exists();
	}
	
	/**
	 * Lowest free slot below the limit, or -1 when all are taken; with unlockAll the limit is
	 * Integer.MAX_VALUE, so the search runs until a free slot turns up.
	 */
	public static int getBestIndex(Context context)
	{
		final int maxSaves = Savegame.getMaxSaves(context);
		
		for (int i = 0; i < maxSaves; i++)
		{
			if (!isTaken(i, context))
				return i;
		}
		
		return -1;
	}
	
	public static int getMaxSaves(Context context)
	{
		if (ShopFragment.unlockAll()) return Integer.MAX_VALUE;
		
		return context.getSharedPreferences(context.getString(R.string.preference_key_save), Context.MODE_PRIVATE)
				.getInt("max_saves", 3);
	}
	
	public static void setMaxSaves(Context context, int howMany)
	{
		// Zero or negative counts are ignored; commit writes the preference synchronously.
		if (howMany <= 0) return;
		
		SharedPreferences.Editor pref = context.getSharedPreferences(
				context.getString(R.string.preference_key_save), Context.MODE_PRIVATE).edit();
		
		pref.putInt("max_saves", howMany);
		pref.commit();
	}
	
	private static String generateRandomDrawableId()
	{
		// Ten random decimal digits plus ".png", for example "0384719265.png"; the name is not
		// checked against names already in use.
		String id = "";
		
		for (int i = 0; i < 10; i++)
			id += new Random().nextInt(10);
		
		return id + ".png";
	}
	
	/**
	 * drawable holds an icon file name relative to the slot directory, or null when the name has
	 * no icon.
	 */
	@Root(name = "custom_name")
	public static class Name
	{
		@Element
		public String key;
		@Element
		public String full;
		@Element
		public String nick;
		@Element(required = false)
		public String drawable;
		
		public Name() { }
		
		public Name(String key, String full, String nick)
		{
			this(key, full, nick, null);
		}
		
		public Name(String key, String full, String nick, String drawable)
		{
			this.key = key;
			this.full = full;
			this.nick = nick;
			this.drawable = drawable;
		}
	}
	
	@Root(name = "variable")
	public static class Variable
	{
		@Element
		public String key;
		@Element
		public String value;
		
		public Variable() { }
		
		public Variable(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
	}
	
	/**
	 * Snapshot of one MediaPlayer: paused means it was not playing at save time, and pos is its
	 * position in milliseconds; prepare rebuilds the player through SoundManager.
	 */
	@Root(name = "sound")
	public static class Sound
	{
		@Element
		public String file;
		@Element
		public boolean paused;
		@Element
		public boolean loop;
		@Element
		public float vol;
		@Element
		public int pos;
		
		public Sound() { }
		
		/**
		 * Throws when SoundManager has no player for the file, and the exception propagates out of
		 * initialize.
		 */
		public Sound(String file)
		{
			MediaPlayer mp = SoundManager.getSoundByFile(file);
			
			if (mp == null)
				throw new NullPointerException("Savegame_745: sound not found [" + file + "]");
			
			this.file = file;
			paused = !mp.isPlaying();
			loop = mp.isLooping();
			vol = SoundManager.getVolume(file);
			pos = mp.getCurrentPosition();
		}
		
		public void prepare(Context context, String storyLocation)
		{
			final MediaPlayer mp = SoundManager.getSound(context, storyLocation, file);
			SoundManager.prepare(mp, file, loop, vol, pos);
		}
	}
	
	/**
	 * One chat bubble as stored by plug; sender is the view's sender type and sendStatus one of
	 * MessageView's status constants.
	 */
	@Root(name = "cv_msg")
	public static class Message
	{
		@Element
		public int sender;
		@Element(name = "send_status")
		public int sendStatus;
		@Element
		public String time;
		@Element
		public String content;
		@Element(required = false)
		public String photo;
		@Element(required = false)
		public boolean linkify;
		
		public Message() { }
		
		public Message(int sender, String content, String photo, String time, int sendStatus, boolean linkify)
		{
			this.sender = sender;
			this.content = content;
			this.photo = photo;
			this.time = time;
			this.sendStatus = sendStatus;
			this.linkify = linkify;
		}
	}
}
