/*
 * Holds a story read from XML with the Simple framework, together with the state of one
 * playthrough of it. Static helpers find stories in the app assets or, for locations starting with
 * '@', in a directory on external storage; they load full stories and quick Loader headers, and
 * cache the headers as XML files. A single shared instance is wired to MainActivity by plug, which
 * runs initialize, then restores a Savegame, then starts a chapter. gotoChapter and
 * endCurrentChapter then move play forward through curChapterIndex, propChapterIndex,
 * chapterOngoing and indChapterNo. Choices, variables and custom names live in maps that Savegame
 * writes and reads back.
 */
package com.garmevia.seen.xml;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.ShopFragment;
import com.garmevia.seen.maker.ChatBuddy;
import com.garmevia.seen.util.CustomName;
import com.garmevia.seen.util.SoundManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.ChatView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.Getter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Non-strict root: elements in a story file with no matching field are skipped rather than failing
 * the read.
 */
@Root(strict = false)
public class Story
{
	/**
	 * The one story in play, shared by the whole process; plug sets it and end clears it to null.
	 */
	private static Story instance;

	public static Story instance() { return instance; }

	/**
	 * Rebuilds the instance after the process restarts, using the keys written by
	 * preserveInstance. It restores only when both a location and a save index of 0 or more are
	 * stored; otherwise it returns null.
	 */
	public static Story instance(Context context)
	{
		if (instance == null)
		{
			SharedPreferences prefs = Utils.preservationPrefs(context);
			String preLoc = prefs.getString("story_location", null);
			int saveIndex = prefs.getInt("story_save_index", -1);

			if (preLoc != null && saveIndex >= 0)
			{
				Savegame save = Savegame.read(saveIndex, context);
				Story story = Story.readStory(context, preLoc);

				story.setSave(save);
				instance = story;
			}
		}
		
		return instance;
	}

	public static void setInstance(Story ins) { instance = ins; }

	/**
	 * Writes the location, and the save slot when a save exists, so that instance(Context) can
	 * rebuild the story later.
	 */
	public static void preserveInstance(Context context)
	{
		if (instance == null) return;

		Editor pEditor = Utils.preservationPrefs(context).edit();
		pEditor.putString("story_location", instance.getLocation());

		if (instance.getSave() != null)
			pEditor.putInt("story_save_index", instance.getSave().getIndex());

		pEditor.commit();
	}

	/**
	 * After this, instance(Context) finds no stored location and returns null until
	 * preserveInstance runs again.
	 */
	public static void removePreservedInstance(Context context)
	{
		Editor pEditor = Utils.preservationPrefs(context).edit();
		pEditor.remove("story_location");
		pEditor.remove("story_save_index");
		pEditor.commit();
	}

	/**
	 * Makes one int array per chapter, sized by that chapter's message count, with every entry
	 * starting at 0. It also seeds the variable map with the player names from the XML, so
	 * replace() can substitute %player_name% and %player_nick%.
	 */
	private void initialize() // INITIALIZES VARIABLES: choiceShowList, customNameMap, varMap, crossedChapterNos
	{
		choiceShowList = new ArrayList<>();
		
		for (int i = 0; i < chapterList.size(); i++)
		{
			int count = chapterList.get(i).getMessageList().size();
			choiceShowList.add(new int[count]);
		}

		customNameMap = new HashMap<>();
		varMap = new HashMap<>();
		crossedChapterNos = new ArrayList<>();
		
		varMap.put("player_name", playerName);
		varMap.put("player_nick", playerNick);
	}

	public MainActivity act;
	public Handler handler;

	/**
	 * Set only by makeError; a story built that way has no XML fields filled in.
	 */
	public String errorMsg;

	@Element(name = "name")
	public String name;

	@Element(name = "desc")
	public String description;

	@Element(name = "author")
	public String author;

	@Element(required = false)
	public String language;

	@Element(required = false)
	public String translator;

	/**
	 * Always reset to SKV_WRITE (9) by onSave, so every written story carries this format code.
	 */
	@Element
	public int verCode = MainActivity.SKV_WRITE;

	/**
	 * Raised by one on each onSave call, so a stored 4 becomes 5.
	 */
	@Element(name = "build_number", required = false) @Getter
	private int buildNumber;

	/**
	 * Defaults to the time the object is built; a date_created element in the XML overwrites it on
	 * read.
	 */
	@Element(name = "date_created", required = false) @Getter
	private long dateCreated = Calendar.getInstance().getTimeInMillis();

	@Element(name = "date_modified", required = false) @Getter
	private long dateModified;

	@Element(name = "player_name")
	public String playerName;

	@Element(name = "player_nickname")
	public String playerNick;

	@Element(name = "io_init_action", required = false)
	public Condition initAction;

	/**
	 * Read through parseBool: "yes" in any case means the player picks their own name; anything
	 * else means the fixed playerName is used.
	 */
	@Element(name = "custom_names")
	private String rawBoolCustom;

	@Element(name = "skippable_ch", required = false)
	public boolean skippable;
	
	/**
	 * Shown in the "Chapter N" header. Because it counts chapters started rather than chapter
	 * positions, it can differ from curChapterIndex after skips or jumps.
	 */
	public int indChapterNo = 0; // Indicates the chapter number which increments each chapter started in each playthrough

	@ElementList(entry = "chapter", inline = true, required = false)
	public List<Chapter> chapterList;

	/**
	 * Created only by make(), never on read or plug.
	 */
	public Map<String, ChatBuddy> msgrMap;

	/**
	 * Indexed as [chapter index][message index] and holds the choice stored for each message;
	 * loadSave replaces the whole list with the saved one.
	 */
	private List<int[]> choiceShowList;

	private Map<String, CustomName> customNameMap;

	private Map<String, String> varMap;

	private Savegame save;

	private int curChapterIndex = 0;
	private int propChapterIndex = -1; // The chapter index which will be gone to on revocations
	public boolean chapterOngoing = false;
	/**
	 * Holds 1-based chapter numbers, because gotoChapter passes index + 1.
	 */
	private List<Integer> crossedChapterNos; // List of chapter numbers that have been accessed

	private String location;

	/**
	 * Used for a story built in code: unlike nullify it also creates the messenger map.
	 */
	public void make()
	{
		if (chapterList == null) chapterList = new ArrayList<>();
		msgrMap = new HashMap<>();
	}

	public void nullify()
	{
		if (chapterList == null) chapterList = new ArrayList<>(); // Prevents null problems
	}
	
	/**
	 * Order matters here: initialize must run before loadSave, because loadSave overwrites its
	 * defaults with saved values. A chapter test index skips the save entirely. A new Savegame is
	 * made only when none is set and play is at chapter index 0.
	 */
	public void plug(MainActivity mainAct)
	{
		setInstance(this);
		act = mainAct;
		initialize();

		int testIndex = act.getChapterTestIndex();

		if (testIndex >= 0)
			indChapterNo = curChapterIndex = testIndex;
		else
		{
			if (save == null && curChapterIndex == 0)
				setSave(new Savegame(act));

			loadSave();
		}

		// Resumes the saved chapter if it was still running. Otherwise it starts curChapterIndex,
		// unless a custom-name prompt is still pending on a fresh playthrough.
		Runnable rn = () ->
		{
			// On a fresh playthrough with a custom player name, the name prompt starts the first chapter
			boolean startBlockade = isPlayerNameCustom() && indChapterNo < 1;

			if (save != null && chapterOngoing)
				getCurrentChapter().plug(this);
			else if (!startBlockade)
				gotoChapter(curChapterIndex);
		};

		// A @PLAYER name that is already stored is applied with index -1, which only fills the
		// name variables. Execution then falls through to run rn as usual.
		if (isPlayerNameCustom())
		{
			CustomName playerName = getCustomName("@PLAYER");

			if (playerName != null) onCustomNameResult(playerName, -1);
			else if (indChapterNo < 1) act.showCustomNameActivity(true);
		}
		else if (canSkipChapter())
		{
			// Returns early so rn runs only after a chapter is picked. The dismiss listener is
			// removed before dismiss, so picking a chapter does not trigger the listener's exit.
			chooseChapter()
			.onPositive((dialog, which) ->
			{
				dialog.setOnDismissListener(null);

				indChapterNo = curChapterIndex = dialog.getSelectedIndex();
				act.runOnUiThread(rn);

				dialog.dismiss();
			})
			.show();

			return;
		}
		
		act.runOnUiThread(rn);
	}

	/**
	 * autoDismiss(false) leaves closing to the handlers. Cancel dismisses the dialog, which fires
	 * the dismiss listener: it clears the save slot and leaves the game. The single-choice
	 * callback returns true so a selection is accepted, and item 0 is preselected.
	 */
	private MaterialDialog.Builder chooseChapter()
	{
		List<String> items = new ArrayList<>();
		for (Chapter ch : chapterList) items.add(ch.toString());

		return new MaterialDialog.Builder(act)
			.title("Choose Chapter")
			.items(items)
			.itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> true)
			.positiveText(R.string.dlgOk)
			.negativeText(R.string.dlgCancel)
			.onNegative((dialog, which) -> dialog.dismiss())
			.dismissListener(dialog ->
			{
				if (save != null) Savegame.clear(save.getIndex(), act);
				act.exitGame(false);
			})
			.autoDismiss(false);
	}

	public Savegame getSave() { return save; }

	public void setSave(Savegame save) { this.save = save; }

	/**
	 * If the save slot is not taken, this returns at once and the values from initialize stay. The
	 * UI is rebuilt only when the saved chapter was still running.
	 */
	private void loadSave()
	{
		if (!Savegame.isTaken(save.getIndex(), act)) return;

		indChapterNo = save.indChapterNo;
		curChapterIndex = save.curChapterIndex;
		propChapterIndex = save.propChapterIndex;
		chapterOngoing = save.chapterOngoing;
		crossedChapterNos = save.crossedChapters();
		choiceShowList = save.choiceList();
		varMap = save.variableMap();
		customNameMap = save.customNameMap();

		if (chapterOngoing)
		{
			Chapter curCh = getCurrentChapter();

			if (act.getRealTalkMode() != save.real_talk)
				act.setRealTalkMode(save.real_talk, save.real_talk_bg, save.real_talk_stat, save.real_talk_st);

			act.cleanUp(curCh, save);
			act.scrollDown();
			act.showActivity(save.show_activity);
			
			// A state of 1 pushes true, any other positive value pushes false, and 0 or less
			// pushes nothing.
			if (save.interrupt_state > 0) curCh.pushInterrupt(save.interrupt_state == 1);
			if (save.limit_duration > 0) curCh.pushLimit(save.limit_duration, save.limit_extend, save.limit_action);

			curCh.setRealTime(save.ch_realTime);
			curCh.date = save.ch_date; // Loads the saved date
		}
	}

	/**
	 * Skips saving only when nothing has been played. For example, index 0 with no chapter running
	 * is not saved, and index -1 is not saved either, but index 2 is. Without a save object, the
	 * slot comes from the intent extra "save_index", which defaults to 0.
	 */
	public void saveProgress()
	{
		if (instance() == null) return;

		if (curChapterIndex == 0 && chapterOngoing || curChapterIndex > 0)
		{
			Savegame.save(save != null ? save.getIndex() : act.getIntent().getIntExtra("save_index", 0), act, this);
		}
	}

	public void nextChapter() { gotoChapter(curChapterIndex + 1); }
	
	/**
	 * If no index is proposed but a chapter is running, gotoChapter(-1) is called; its bounds
	 * catch then ends the story.
	 */
	public boolean gotoChapter() // Returns false if no valid next chapter
	{
		if (propChapterIndex < 0 && !chapterOngoing) return false;
		
		gotoChapter(propChapterIndex);
		return true;
	}
	
	/**
	 * Moves forward past chapters that have no messages; for example, with message counts [5, 0,
	 * 3], gotoChapter(1) lands on index 2. An index past the end, or a negative one, ends the
	 * story. If a chapter is running, this only records the target and closes the current chapter,
	 * so a later call is needed to start the target.
	 */
	public void gotoChapter(int index)
	{
		try // Ensures chapter is valid
		{
			List<Message> lst = chapterList.get(index).getMessageList();

			while (lst.isEmpty()) // Skips chapters without messages
			{
				index++;
				
				if (index >= chapterList.size())
				{
					end();
					return;
				}
				
				lst = chapterList.get(index).getMessageList();
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			end();
			return;
		}
		
		if (chapterOngoing) // Chapter is interrupted, we end it but set the proposed chapter index to that specified
		{
			if (act.isTestMode()) end();
			else
			{
				propChapterIndex = index;
				endCurrentChapter();
			}

			return;
		}
		else if (curChapterIndex >= 0) // Last chapter is concluded
		{
			getCurrentChapter().cancelTimer();

			if (save != null)
			{
				save.plug(this);
				save.save(); // Save immediately at the end of each chapter
			}
		}

		// The first chapter started is plugged straight away; any later chapter is handed to the
		// blockade animation instead.
		indChapterNo++;
		curChapterIndex = index;
		chapterOngoing = true;

		crossChapter(index + 1);
		Chapter ch = getCurrentChapter();

		if (indChapterNo > 1)
			act.animateBlockadeForChapter();
		else if (indChapterNo == 1)
			ch.plug(this);
	}
	
	/**
	 * Precondition: handler is set. Passing null as the token removes every pending callback and
	 * message.
	 */
	public void terminateHandler()
	{
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	/**
	 * Returns two strings: "Chapter <indChapterNo>", and the chapter name above its localized
	 * date.
	 */
	public String[] getHeaderAndFooter()
	{
		Chapter ch = getCurrentChapter();
		return new String[] { "Chapter " + indChapterNo, ch.name + "\n" + ch.getLocalizedDate() };
	}

	/**
	 * Moves to the proposed index. If that index is -1, curChapterIndex becomes -1 and
	 * getCurrentChapter returns null until the next gotoChapter.
	 */
	public void endCurrentChapter()
	{
		Chapter ch = getCurrentChapter();

		SoundManager.recycle();

		act.setActiveText(act.getString(R.string.info_active_ago));
		act.closeInfo();
		ch.setTimeListener(null);

		act.animateEndBlockade("End of Chapter " + indChapterNo, ch.name);

		curChapterIndex = propChapterIndex;
		chapterOngoing = false;
	}

	/**
	 * Returns null for any index outside the chapter list.
	 */
	public Chapter getCurrentChapter()
	{
		return curChapterIndex >= 0 && curChapterIndex < chapterList.size() ? chapterList.get(curChapterIndex) : null;
	}

	public int getChapterIndex() { return curChapterIndex; }

	public int getProposedChapterIndex() { return propChapterIndex; }
	
	public void setProposedChapterIndex(int index) { propChapterIndex = index; }

	/**
	 * The result always begins with "0", and stored zeros are skipped; for example, crossed
	 * numbers [1, 3] give "0,1,3".
	 */
	public String parseCrossedChapters()
	{
		String result = "0";

		if (crossedChapterNos != null)
			for (int i : crossedChapterNos)
				if (i != 0) result += "," + i;

		return result;
	}

	// Message choices
	public int getMessageChoice(String raw)
	{
		int dotIndex = raw.indexOf('.');
		String rawCh = raw.substring(0, dotIndex);
		String rawMsg = raw.substring(dotIndex + 1);

		return getMessageChoice(Integer.valueOf(rawCh) - 1, Integer.valueOf(rawMsg) - 1);
	}

	public int getMessageChoice(int chapterIndex, int msgIndex)
	{
		return choiceShowList.get(chapterIndex)[msgIndex];
	}

	public void setMessageChoice(int choice)
	{
		setMessageChoice(getCurrentChapter().getMessageIndex(), choice);
	}

	public void setMessageChoice(int msgIndex, int choice)
	{
		setMessageChoice(curChapterIndex, msgIndex, choice);
	}

	/**
	 * Overwrites any earlier value. The indices must fit the arrays made by initialize or restored
	 * by loadSave.
	 */
	public void setMessageChoice(int chIndex, int msgIndex, int choice)
	{
		choiceShowList.get(chIndex)[msgIndex] = choice;
	}

	// Variables
	public String getMapValue(String key)
	{
		return varMap.get(key);
	}

	public void setMapValue(String key, String mapVal)
	{
		varMap.put(key, mapVal);
	}

	public CustomName getCustomName(String key) { return customNameMap.get(key); }

	/**
	 * Creates the map if needed, because this can be called before initialize has made it.
	 */
	public void putCustomName(String key, CustomName customName)
	{
		if (customNameMap == null) customNameMap = new HashMap<>();
		customNameMap.put(key, customName);
	}

	public String getPlayerFullName()
	{
		if (isPlayerNameCustom())
		{
			CustomName name = getCustomName("@PLAYER");
			if (name != null) return name.getFull();
		}
		else
			return playerName;

		return null;
	}

	/**
	 * The custom messenger name is used only while a chapter is running and that chapter marks its
	 * name as custom. The lookup key is the chapter's msgrName.
	 */
	public String getMsgrFullName()
	{
		Chapter curCh = getCurrentChapter();

		if (curCh != null && chapterOngoing)
		{
			if (curCh.isNameCustom())
			{
				CustomName name = getCustomName(curCh.msgrName);
				if (name != null) return name.getFull();
			}
		}

		return curCh.msgrName;
	}

	/**
	 * Keeps each number at most once, so replaying a chapter adds nothing.
	 */
	public void crossChapter(int chIndex)
	{
		if (!hasCrossed(chIndex))
			crossedChapterNos.add(chIndex);
	}

	public boolean hasCrossed(int chIndex)
	{
		return crossedChapterNos.contains(chIndex);
	}

	/**
	 * Stamps the modified time and format code, then bumps the build number.
	 */
	public void onSave()
	{
		dateModified = Calendar.getInstance().getTimeInMillis();
		verCode = MainActivity.SKV_WRITE;
		++buildNumber;
	}

	public Map<String, CustomName> getCustomNameMap() { return customNameMap; }
	public Map<String, String> getVariableMap() { return varMap; }
	public List<int[]> getChapterChoiceList() { return choiceShowList; }
	public ChatView getChatView() { return act.chat; }

	public boolean isPlayerNameCustom() { return parseBool(rawBoolCustom); }

	/**
	 * Stores the value in the same "yes"/"no" form that parseBool reads.
	 */
	public void setIsPlayerNameCustom(boolean val) { rawBoolCustom = val ? "yes" : "no"; }

	/**
	 * In test mode the name prompt resumes the current chapter; otherwise it starts from chapter
	 * index 0.
	 */
	public void onCustomNameResult(CustomName name)
	{
		onCustomNameResult(name, act.isTestMode() ? curChapterIndex : 0);
	}

	/**
	 * The name variables are always updated. A chapter starts only when the index is 0 or more and
	 * either test mode is on or no chapter has started yet. In the skip dialog, the selected item
	 * is stored in indChapterNo before gotoChapter raises it by one, so picking item 2 gives the
	 * header "Chapter 3".
	 */
	public void onCustomNameResult(CustomName name, int chIndexResult)
	{
		varMap.put("player_name", name.getFull());
		varMap.put("player_nick", name.getNick());
		
		if (chIndexResult >= 0 && (act.isTestMode() || indChapterNo == 0))
		{
			if (canSkipChapter())
			{
				chooseChapter()
				.onPositive((dialog, which) ->
				{
					indChapterNo = dialog.getSelectedIndex();
					dialog.setOnDismissListener(null);
					gotoChapter(dialog.getSelectedIndex());
					dialog.dismiss();
				})
				.show();
			}
			else
				gotoChapter(chIndexResult);
		}
	}

	public String getLocation() { return location; }

	public void setLocation(String value) { location = value; }

	/**
	 * An external story's location starts with '@'; an internal one is an asset name without
	 * ".xml".
	 */
	public boolean isExternal() { return location != null && location.length() > 0 && location.charAt(0) == '@'; }

	/**
	 * Replaces each %key% token with that key's value; for example, "Hi %player_nick%" with
	 * player_nick set to "Ace" becomes "Hi Ace". HashMap order is unspecified, so a token that
	 * appears only inside another variable's value may or may not be replaced.
	 */
	public String replace(String string)
	{
		if (varMap != null)
		{
			for (Entry<String, String> v : varMap.entrySet())
			{
				string = string.replace("%" + v.getKey() + "%", v.getValue());
			}
		}

		return string;
	}

	/**
	 * Marks the save finished, shows "The End" for 5000 ms and saves. It then clears the shared
	 * instance, so instance() returns null afterwards.
	 */
	public void end()
	{
		if (save != null) save.finished = true;

		act.setActiveText(act.getString(R.string.info_active_ago));
		act.prepareBlockade("The End", name + "\nby " + author, null, act.getString(R.string.blk_btn_negative));
		act.animateBlockade(true, 5000);

		if (save != null)
		{
			save.plug(this);
			save.save();
		}

		Story.setInstance(null);
	}

	/**
	 * Every condition must hold: the story is marked skippable, no chapter has started, there are
	 * at least two chapters, an activity is attached, and test mode is off.
	 */
	public boolean canSkipChapter() { return skippable && indChapterNo < 1 && chapterList.size() > 1 && act != null && !act.isTestMode(); }
	
	/**
	 * Holds just the header of a story (names, counts and version fields), so story lists can be
	 * built without loading whole stories. When Persister writes it as a cache file, it uses these
	 * field names, such as "description" and "buildNumber", rather than the story.xml tags.
	 */
	@Root(name = "loader")
	public static class Loader
	{
		/**
		 * Starts as failed. Persister uses this constructor when reading a cache file, so
		 * getCacheLoader sets failed back to false after a successful read.
		 */
		public Loader()
		{
			failed = true;
		}

		@Element
		private String name;

		@Element
		private String description;

		@Element
		private String author;

		@Element(required = false)
		private String language;

		@Element(required = false)
		private String translator;

		@Element
		private int buildNumber;

		@Element
		private int verCode;

		@Element(required = false)
		private int chapterCount;

		private boolean failed;

		private File cache;

		private static DocumentBuilderFactory dbf;
		private static DocumentBuilder db;

		/**
		 * Looks only at direct children of the document's first node and returns the value of the
		 * first matching element's first child. A missing required key sets failed, but parsing
		 * continues.
		 */
		private String getValue(String key, boolean required, Document doc)
		{
			NodeList root = doc.getChildNodes().item(0).getChildNodes();

			if (root != null && root.getLength() > 0)
				for (int i = 0, n = root.getLength(); i < n; ++i)
				{
					Node nd = root.item(i);
					if (nd.getNodeName().equals(key)) return nd.getFirstChild().getNodeValue();
				}

			if (required) failed = true;
			return null;
		}

		/**
		 * Counts only direct "chapter" children of the root element.
		 */
		private void initChapterCount(Document doc)
		{
			NodeList root = doc.getChildNodes().item(0).getChildNodes();
			chapterCount = 0;

			if (root != null && root.getLength() > 0)
				for (int i = 0, n = root.getLength(); i < n; ++i)
				{
					Node nd = root.item(i);
					if (nd.getNodeName().equals("chapter")) ++chapterCount;
				}
		}

		/**
		 * Builds the shared static builder on first use. Parse and IO errors print a stack trace,
		 * mark failed and return null.
		 */
		private Document getDocument(InputStream is)
		{
			if (db == null) prepare();

			try { return db.parse(is); }
			catch (SAXException e) { e.printStackTrace(); }
			catch (IOException e) { e.printStackTrace(); }

			failed = true;
			return null;
		}

		private void setCacheFile(File file)
		{
			cache = file;
		}

		/**
		 * Unlike the no-arg constructor, this one starts with failed false. It sets failed only on
		 * a parse error, a root not named "story" in any letter case, or a missing required
		 * element. The number fields keep 0 when their text is absent.
		 */
		public Loader(InputStream is)
		{
			Document doc = getDocument(is);
			if (doc == null || failed) return;

			doc.getDocumentElement().normalize();

			if (!doc.getDocumentElement().getNodeName().toLowerCase().equals("story"))
			{
				failed = true;
				return;
			}

			name = getValue("name", true, doc);
			author = getValue("author", true, doc);
			description = getValue("desc", true, doc);
			language = getValue("language", false, doc);
			translator = getValue("translator", false, doc);

			String strBn = getValue("build_number", true, doc);
			String strVc = getValue("verCode", true, doc);

			if (strBn != null) buildNumber = Integer.valueOf(strBn);
			if (strVc != null) verCode = Integer.valueOf(strVc);

			initChapterCount(doc);
		}

		/**
		 * If the builder cannot be created, db stays null. A rejected feature prints its own stack
		 * trace, but the builder is still created.
		 */
		public static void prepare()
		{
			try
			{
				dbf = DocumentBuilderFactory.newInstance();

				// Rejects DOCTYPE declarations so story files cannot pull in external entities
				try { dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }
				catch (ParserConfigurationException e) { e.printStackTrace(); }

				db = dbf.newDocumentBuilder();
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Drops the shared builder, so the next getDocument call makes a new one.
		 */
		public static void flush()
		{
			dbf = null;
			db = null;
		}

		public boolean isFailed() { return failed; }

		public File getCacheFile() { return cache; }

		public String name() { return name; }

		public String description() { return description; }

		public String author() { return author; }

		public String language() { return language; }

		public String translator() { return translator; }

		public int buildNumber() { return buildNumber; }

		public int verCode() { return verCode; }

		/**
		 * An external location reads thumbnail.png from the story's directory; an internal one
		 * reads the asset story/thumbnail_<location>.png.
		 */
		public Bitmap thumbnail(Context context, String location) { return location.charAt(0) == '@' ? getBitmap(context, location.substring(1), "thumbnail.png") : getBitmap(context.getAssets(), "thumbnail_" + location + ".png"); }

		public int chapterCount() { return chapterCount; }
	}

	/**
	 * Only "yes", in any letter case, counts as true; null and every other value give false.
	 */
	public static boolean parseBool(String rawBool)
	{
		if (rawBool == null) return false;
		return rawBool.toLowerCase().equals("yes");
	}

	/**
	 * Turns a 1-based number into an index; for example, "3" becomes 2.
	 */
	public static int parseIndex(String number)
	{
		return Integer.valueOf(number) - 1;
	}

	public static Bitmap getThumbnail(Context context, String location)
	{
		return location.charAt(0) == '@' ? getBitmap(context, location.substring(1), "thumbnail.png") : getBitmap(context.getAssets(), "thumbnail_" + location + ".png");
	}

	/**
	 * Global variables live in the save preferences under the key "gvar_" + key, so every story
	 * shares them.
	 */
	public static String getGlobalVariable(Context context, String key)
	{
		SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.preference_key_save), Context.MODE_PRIVATE);
		return sp.getString(getGlobalVariableKey(key), null);
	}

	/**
	 * Passing a null value removes the key instead of storing null.
	 */
	public static void setGlobalVariable(Context context, String key, String val)
	{
		SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key_save), Context.MODE_PRIVATE);
		Editor edit = pref.edit();

		String gvarKey = getGlobalVariableKey(key);

		if (val != null) edit.putString(gvarKey, val);
		else edit.remove(gvarKey);

		edit.commit();
	}

	public static String getGlobalVariableKey(String key) { return "gvar_" + key; }

	/**
	 * The error story carries only the message; its XML fields stay unset.
	 */
	public static Story makeError(String msg)
	{
		Story error = new Story();
		error.errorMsg = msg;
		return error;
	}

	public static File getCacheLoaderFile(Context context, String location)
	{
		String prefix = (location.charAt(0) == '@') ? "ext_" : "int_";
		return new File(MakerFragment.cache(context, "loaders"), prefix + location + ".xml");
	}

	/**
	 * The loader returned always carries the cache path, even when the file is missing or
	 * unreadable and the loader stays failed. getLoader uses that path to write a new cache.
	 */
	public static Loader getCacheLoader(Context context, String location)
	{
		Loader loader = new Loader();
		Serializer ser = new Persister();
		File file = getCacheLoaderFile(context, location);

		if (file.exists())
		{
			try
			{
				loader = ser.read(Loader.class, file, false);
				loader.failed = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		loader.setCacheFile(file);
		return loader;
	}

	/**
	 * Uses the cached header when it is valid. Otherwise it parses the story XML, and writes a
	 * cache file only if that parse succeeds, so a broken story is parsed again on every call.
	 */
	public static Loader getLoader(Context context, String location)
	{
		Loader cache = getCacheLoader(context, location);
		Loader result = new Loader();

		if (cache.failed)
		{
			// We read the actual story.xml since there is no (valid) cache found
			try
			{
				InputStream is;

				if (location.charAt(0) == '@')
				{
					String dir = getStoryDirectory(context, location);
					is = new FileInputStream(new File(dir, "story.xml"));
				}
				else
				{
					is = context.getAssets().open("story/" + location + ".xml");
				}

				result = new Loader(is);
			}
			catch (Exception e)
			{
				System.out.println("Story.Loader cannot be read properly!");
				e.printStackTrace();
			}

			if (!result.failed) // If the actual reading is successful, we cache the result to make reading instant next time
			{
				try
				{
					File file = cache.getCacheFile();
					if (!file.exists())
					{
						file.getParentFile().mkdirs();
						file.createNewFile();
					}
					new Persister().write(result, file);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
			result = cache;

		return result;
	}

	/**
	 * Strips a leading '@' before asking MakerFragment for the directory.
	 */
	public static String getStoryDirectory(Context context, String location)
	{
		if (location.startsWith("@")) location = location.substring(1);
		return MakerFragment.dir(context, location);
	}

	public static String getStoryLocation(String folderName, boolean internal)
	{
		return internal ? folderName : "@" + folderName;
	}

	/**
	 * Expects the location without '@' and puts it back on the result, so isExternal holds.
	 */
	public static Story readExternalStory(Context context, final String location) // Location does not include '@' here
	{
		String dir = getStoryDirectory(context, location);
		Story result = readStory(new File(dir, "story.xml"));
		if (result == null) return null;
		result.setLocation("@" + location);
		return result;
	}

	/**
	 * Chooses the external or internal reader by the leading '@'. It then calls nullify, so even
	 * an error story has a non-null chapter list.
	 */
	public static Story readStory(Context context, String location) // Accepts '@', '.xml' is not included
	{
		Story result = location.charAt(0) == '@' ? readExternalStory(context, location.substring(1)) : readInternalStory(context, location);
		if (result != null) result.nullify();
		return result;
	}
	
	/**
	 * A missing or unreadable asset gives an error story instead of an exception.
	 */
	public static Story readInternalStory(Context context, String location) // '@' is not included here
	{		
		try
		{
			AssetManager am = context.getAssets();
			InputStream is = am.open("story/" + location + ".xml");
			
			Story result = readStory(is);
			result.setLocation(location);
			
			return result;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return makeError("An IO error occurred");
		}
	}
	
	private static Story readStory(File file)
	{
		try
		{
			InputStream is = new FileInputStream(file);
			return readStory(is);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return makeError("Story not found");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return makeError("Story cannot be read properly");
		}
	}
	
	/**
	 * Reads in non-strict mode and turns any failure into an error story, so callers get a Story
	 * object back rather than an exception.
	 */
	private static Story readStory(InputStream is)
	{
		Serializer ser = new Persister();
		Story res;
		
		try { res = ser.read(Story.class, is, false); }
		catch (Exception e) { e.printStackTrace(); return makeError("Story cannot be read properly"); }
		
		return res;
	}
	
	/**
	 * Locations starting with "main", or everything when unlockAll is on, are open. Any other
	 * location counts as locked until setLocked stores false for it.
	 */
	public static boolean isLocked(Context context, String location)
	{
		if (location.startsWith("main") || ShopFragment.unlockAll()) return false;
		SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key_save), Context.MODE_PRIVATE);
		return pref.getBoolean("locked_" + location, true);
	}
	
	/**
	 * Ignores only the exact location "main"; other locations store the given state.
	 */
	public static void setLocked(Context context, String location, boolean state)
	{
		if (location.equals("main")) return;
		SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key_save), Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("locked_" + location, state);
		edit.commit();
	}
	
	/**
	 * Decodes the asset at story/<assetLocation>; on an IO error it returns null.
	 */
	public static Bitmap getBitmap(AssetManager am, String assetLocation)
	{
		Bitmap res = null;
		try { res = BitmapFactory.decodeStream(am.open("story/" + assetLocation)); }
		catch (IOException e) { e.printStackTrace(); }
		return res;
	}

	/**
	 * Picks the external directory or the assets based on the story's location.
	 */
	public static Bitmap getBitmap(Context context, Story st, String fileLocation)
	{
		if (st == null) return null;

		String location = st.getLocation();

		if (st.isExternal()) // '@' included
			return getBitmap(context, location.substring(1), fileLocation);
		else
			return getBitmap(context.getAssets(), fileLocation);
	}

	/**
	 * Reads the file from the story's directory; if the file is missing, it returns null.
	 */
	public static Bitmap getBitmap(Context context, String location, String fileLocation)
	{
		String p = getStoryDirectory(context, location);
		File f = new File(p, fileLocation);
		Bitmap bmp = null;

		try
		{
			InputStream is = new FileInputStream(f);
			bmp = BitmapFactory.decodeStream(is);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		return bmp;
	}

	/**
	 * An external location is passed on with its '@', which getStoryDirectory strips off.
	 */
	public static Drawable getDrawable(Context context, String location, String fileLocation)
	{
		Bitmap bmp = location.charAt(0) == '@' ? getBitmap(context, location, fileLocation) : getBitmap(context.getAssets(), fileLocation);
		return bmp != null ? new BitmapDrawable(context.getResources(), bmp) : null;
	}

	/**
	 * Returns null when no bitmap could be loaded; otherwise the image is cut to a circle.
	 */
	public static RoundedBitmapDrawable getRoundedDrawable(Context context, Story st, String fileLocation)
	{
		Bitmap bmp = getBitmap(context, st, fileLocation);
		return bmp != null ? Utils.toCircle(context, bmp) : null;
	}

	/**
	 * Lists internal asset stories only when original is false. It always adds external
	 * directories that contain story.xml, except maker_backup. Keys are locations, and the '@' on
	 * external keys keeps them apart from internal ones. Loaders that fail are left out, and the
	 * shared XML builder is freed at the end.
	 */
	public static Map<String, Loader> collect(Context context, final boolean original)
	{
		String[] internal = null;
		String[] locations = null;

		try { internal = context.getAssets().list("story"); }
		catch (IOException e) { e.printStackTrace(); }

		List<String> internalStories = new ArrayList<>();

		if (internal != null && !original)
		{
			for (String s : internal)
			{
				if (s.endsWith(".xml")) internalStories.add(s);
			}
		}

		File extDir = context.getExternalFilesDir(null);

		if (extDir != null)
		{
			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					File f = new File(dir, name);
					if (f.isDirectory())
					{
						File xml = new File(f.getAbsolutePath() + File.separator + "story.xml");
						return xml.exists();
					}

					return false;
				}
			};

			locations = extDir.list(filter);
		}
		
		Map<String, Loader> result = new HashMap<>();

		for (String s : internalStories)
		{
			s = s.substring(0, s.lastIndexOf(".xml"));
			s = getStoryLocation(s, true);

			Loader loader = getLoader(context, s);

			if (loader.isFailed()) continue;
			
			result.put(s, loader);
		}

		if (locations != null) for (String s : locations)
		{
			s = s.substring(s.lastIndexOf(File.separatorChar) + 1);
			s = getStoryLocation(s, false);

			if (s.equals("@maker_backup")) continue;

			Loader loader = getLoader(context, s);
			if (loader.isFailed()) continue;
			result.put(s, loader);
		}

		Loader.flush();
		return result;
	}
}
