/*
 * A collapsible editor row for one Message. Its preview strip shows the first core message's text
 * (or an action count) plus a counter, and a tap loads CoreMessageView and ActionView rows into
 * two lists and animates them open or closed. When built with a MakerChapterActivity it also
 * supports drag reordering through that activity's scroll view and DragLinearLayout, removal after
 * confirmation, and launching editor activities. Without an activity it switches to a
 * stripped-down dialog layout when clicked. Both child lists keep an "empty" label as child 0, so
 * view index i+1 holds item index i.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerChapterActivity;
import com.garmevia.seen.maker.MakerCoreMsgrActivity;
import com.garmevia.seen.maker.MakerCorePlayerActivity;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Condition;
import com.garmevia.seen.xml.CoreMessage;
import com.garmevia.seen.xml.Message;
import com.garmevia.seen.xml.PlayerMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class MakerView extends RelativeLayout {
	/**
	 * Red used as the preview background whenever the list being summarised is empty.
	 */
	final static int previewColor = Color.parseColor("#f43d32");
	/**
	 * Filled lazily by getPreviewColor, where 0 means the color has not been read from resources
	 * yet.
	 */
	static int previewMsgrColor, previewPlayerColor;

	public ImageView dragger;
	TextView txtPreviewNum, txtPreview;
	RelativeLayout rlyPreview, rlyPreviewTxt, rlyContent;
	View divorcer;
	LinearLayout llyMessage, llyPreview;
	DragLinearLayout llyAction;
	ImageView imgAction, imgMessage;
	
	Message message;
	MakerChapterActivity activity;
	Runnable rClick;
	
	/**
	 * Shared across instances: built once from the first player row's counter params, then reused
	 * so every player counter is pinned to the right edge.
	 */
	static RelativeLayout.LayoutParams numPlayerParams;
	
	/**
	 * True while the content is open; only toggleContent flips it, after the animation has
	 * started.
	 */
	boolean expanded;
	/**
	 * Color chosen by the last preload; expand and collapse fade to and from this value.
	 */
	int previewColorFixed;
	
	private static final int TOGGLE_ANIM_DUR = 250;
	
	public MakerView(Context context, Message message) {
		super(context);
		init();
		setMessage(message);
	}
	
	/**
	 * The activity is assigned after init, which works because init's listeners read the activity
	 * only when they run.
	 */
	public MakerView(MakerChapterActivity activity, Message message) {
		this((Context) activity, message);
		this.activity = activity;
	}
	
	private void init() {
		inflate(getContext(), R.layout.view_maker, this);
		rlyPreview = findViewById(R.id.rlyMakerPreview);
		llyPreview = findViewById(R.id.llyMakerPreview);
		rlyPreviewTxt = findViewById(R.id.rlyMakerPreviewTxt);
		divorcer = findViewById(R.id.divorcerMaker);
		dragger = findViewById(R.id.imgMakerPreview);
		txtPreview = findViewById(R.id.txtMakerPreview);
		txtPreviewNum = findViewById(R.id.txtMakerCounter);
		rlyContent = findViewById(R.id.rlyMakerContent);
		llyAction = findViewById(R.id.llyMakerActions);
		llyMessage = findViewById(R.id.llyMakerMessages);
		imgAction = findViewById(R.id.imgMakerAddAction);
		imgMessage = findViewById(R.id.imgMakerAddMessage);
		
		// Default click action. Without an activity it re-applies the dialog layout on every
		// click. Children are reloaded before toggling so that expanding shows fresh rows.
		rClick = new Runnable() {
			@Override public void run() {
				if (activity == null) transformForDialogUse();
				
				load(); toggleContent();
			}
		};
		
		OnClickListener clicker = v -> { 
			if (rClick != null) rClick.run();
		};
	
		rlyPreview.setOnClickListener(clicker);
		txtPreview.setOnClickListener(clicker);
		
		imgAction.setOnClickListener(v -> {
			addAction();
		});
		
		imgMessage.setOnClickListener(v -> {
			addMessage();
		});
		
		// Removal is offered only inside the chapter activity; returning false leaves the long
		// click unconsumed.
		txtPreview.setOnLongClickListener(v -> {
			if (activity == null) return false;
			
			new MaterialDialog.Builder(activity)
			.title(R.string.dlg_remove_message_title)
			.content(R.string.dlg_remove_message_content)
			.positiveText(R.string.yes).negativeText(R.string.no)
			.onPositive((dialog, which) -> {
				removeMessage();
			}).show();
			
			return true;
		});
	}
	
	public void preload() {
		preload(false);
	}
	
	/**
	 * isAction picks the summary. With actions, n=3 gives "3 Actions" and n=1 gives "1 Action".
	 * Otherwise it shows the first core message, using the full content for a player message. An
	 * empty list gives a null preview.
	 */
	public void preload(boolean isAction) {
		if (message == null) return;
		
		String preview;
		int n;
		
		if (isAction) {
			n = message.getActions().size();
			preview = n > 0 ? n + " Action" + (n > 1 ? "s" : "") : null;
		} else {
			List<CoreMessage> msgs = message.getCoreMessages();
			n = msgs.size();
			preview = n > 0 ? (msgs.get(0).isPlayer() ? ((PlayerMessage) msgs.get(0)).getFullContent() : msgs.get(0).getContent()) : null;
		}
		
		preload(preview, n, isAction);
	}
	
	public void preload(String preview, int n, boolean isAction) {
		if (message == null) return;
		
		boolean plyr = message.isPlayer();
		
		// Player rows re-add the three preview children in dragger, divider, text order, and their
		// counter is right-aligned.
		if (plyr) {
			llyPreview.removeAllViews();
			llyPreview.addView(dragger);
			llyPreview.addView(divorcer);
			llyPreview.addView(rlyPreviewTxt);
			
			// Only the first player row edits its counter params, giving a 5dp top/right margin
			// and right alignment; later rows reuse them.
			if (numPlayerParams == null) {
				int mar = Utils.toPxInt(5);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtPreviewNum.getLayoutParams();
				params.setMargins(0, mar, mar, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				numPlayerParams = params;
			}
			
			rlyPreviewTxt.setGravity(Gravity.RIGHT);
			txtPreviewNum.setLayoutParams(numPlayerParams);
		}

		int pc = previewColorFixed = getPreviewColor(plyr, isAction);
		
		if (expanded) rlyPreview.setBackgroundColor(pc);
		
		LinearLayout[] llys = new LinearLayout[] { llyMessage, llyAction };
		TextView emptyMsgTxt = (TextView) llyMessage.getChildAt(0);
		
		// Drops any loaded rows but keeps the labels; rows come back only through load.
		clearContent(llys);
		
		if (preview != null) {
			txtPreview.setText(preview);
			emptyMsgTxt.setVisibility(View.GONE);
			
			// The counter appears only for two or more items, so n=1 hides it.
			if (n <= 1) txtPreviewNum.setVisibility(View.INVISIBLE);
			else { 
				txtPreviewNum.setVisibility(View.VISIBLE);
				txtPreviewNum.setText(String.valueOf(n));
			}

			txtPreview.setBackgroundResource(plyr ? R.drawable.rcp_single : R.drawable.rcm_single);
			txtPreview.setTextColor(plyr ? Color.WHITE : Color.BLACK);
			rlyPreviewTxt.setGravity(plyr ? Gravity.RIGHT : Gravity.LEFT);
		}
		else {
			txtPreview.setBackgroundResource(R.drawable.empty_maker);
			txtPreview.setTextColor(Color.WHITE);
			txtPreview.setText(isAction ? R.string.empty_maker_cond : R.string.empty_maker);
			txtPreviewNum.setVisibility(View.INVISIBLE);
		}

		if (expanded)
			dragger.setColorFilter(Color.WHITE);
		else
			dragger.clearColorFilter();
		
		// Drag is wired only with an activity, because the listener uses activity.scr and
		// activity.lly.
		if (activity != null) modifyOnDragListener();
	}
	
	public void modifyOnDragListener() {
		// On down, the listener stops the activity's scroll view from scrolling and calls
		// DragLinearLayout's private startDetectingDrag through reflection with this whole row. Up
		// or cancel restores scrolling. It returns true for every event, so the handle consumes
		// all its touches.
		dragger.setOnTouchListener((v, event) -> {
			int action = MotionEventCompat.getActionMasked(event);

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					try {
						activity.scr.setScrollable(false);
						Method m = DragLinearLayout.class.getDeclaredMethod("startDetectingDrag", View.class);
						m.setAccessible(true);
						m.invoke(activity.lly, MakerView.this);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					activity.scr.setScrollable(true);
					break;
			}
			
			return true;
		});
	}
	
	public int getPreviewColor(boolean plyr, boolean isAction) {
		// An empty list for the chosen mode gives red whatever the side. Otherwise it returns the
		// cached player or messenger chat color. A null message skips the emptiness check.
		if (message != null && ((isAction && message.getActions().isEmpty()) || (!isAction && message.getCoreMessages().isEmpty())))
			return previewColor;
		
		Resources rs = getResources();
		
		if (plyr) {
			if (previewPlayerColor == 0)
				previewPlayerColor = rs.getColor(R.color.chat_player);
			return previewPlayerColor;
		}
		else {
			if (previewMsgrColor == 0)
				previewMsgrColor = rs.getColor(R.color.chat_msgr);
			return previewMsgrColor;
		}
	}
	
	/**
	 * Core messages are always loaded; actions are loaded only when an activity exists.
	 */
	public void load() { load(true, activity != null); }
	
	/**
	 * Rebuilds the rows from message, which must be non-null. It clears the lists, adds a
	 * 5dp-padded CoreMessageView per core message, then one ActionView per condition.
	 */
	public void load(boolean cmsgs, boolean acs) {
		int mar = Utils.toPxInt(5);
		
		clearContent(llyMessage, llyAction);
		
		if (cmsgs) {
			List<CoreMessage> msgs = message.getCoreMessages();

			if (msgs != null && !msgs.isEmpty()) 
				for (int i = 0; i < msgs.size(); i++) {
					CoreMessage msg = msgs.get(i); 
	
					CoreMessageView cmv = activity != null
											? new CoreMessageView(activity, this, i, msg)
											: new CoreMessageView(getContext(), this, i, msg);
					cmv.setPadding(0, mar, 0, 0);
					
					llyMessage.addView(cmv);
				}
		}
		
		if (!acs) return;
		
		List<Condition> cons = message.getActions();
		TextView emptyActTxt = (TextView) llyAction.getChildAt(0);
		
		// With no actions the empty label is shown and the swap listener is not installed.
		if (cons == null || cons.isEmpty()) {
			emptyActTxt.setVisibility(View.VISIBLE);
			return;
		}
		
		int count = cons.size();
		
		emptyActTxt.setVisibility(View.GONE);
		
		for (int i = 0; i < count; i++) {
			ActionView av = new ActionView(this, i);
			av.setPadding(0, mar, 0, 0);
			llyAction.addView(av);
			
			// In the full editor each action is draggable by its own handle; otherwise it is
			// converted for external use.
			if (cmsgs) {
				llyAction.setViewDraggable(av, av.dragger);
				av.modifyOnDragListener();
			}
			else
				av.transformForExternalUse();
		}
		
		// Swap positions count the label at 0, so 1 is subtracted. For example, swapping views 2
		// and 3 swaps conditions 1 and 2 in MakerActionManager for this message's ids, then gives
		// each view the other's index.
		if (cmsgs) llyAction.setOnViewSwapListener((d, dFrm, s, sFrm) -> {
			int[] ids = MainActivity.parseMessageID(message.id, true);
			int index0 = dFrm - 1, index1 = sFrm - 1;
			Condition cc0 = MakerActionManager.getCondition(ids[0], ids[1], index0);
			Condition cc1 = MakerActionManager.getCondition(ids[0], ids[1], index1);
			
			MakerActionManager.setCondition(ids[0], ids[1], index0, cc1);
			MakerActionManager.setCondition(ids[0], ids[1], index1, cc0);
			
			((ActionView) d).setIndex(index1);
			((ActionView) s).setIndex(index0);
		});
	} 
	
	// Keeps the first child (the "empty" label) of each layout
	private void clearContent(LinearLayout... llys) {
		for (LinearLayout lly : llys)
			if (lly.getChildCount() > 1)
				lly.removeViews(1, lly.getChildCount() - 1);
	}
	
	public void setIsNumberVisible(boolean visible) {
		// The counter text must parse as an integer; values below 2 force it hidden.
		if (Integer.parseInt(txtPreviewNum.getText().toString()) < 2) visible = false;
		
		txtPreviewNum.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public Message getMessage() {
		return message;
	}
	
	public void setMessage(Message message) {
		this.message = message;
	}
	
	/**
	 * message.id is "chapter.message", 1-based, so "2.5" gives ci=1 and mi=4. The message is
	 * removed from the story and its dependencies are marked -1. Each later message's dependencies
	 * then shift down by one, and expanded rows reload.
	 */
	private void removeMessage() {
		String cmid = message.id;
		int ci = Integer.valueOf(cmid.substring(0, cmid.indexOf("."))) - 1;
		int mi = Integer.valueOf(cmid.substring(cmid.indexOf(".") + 1)) - 1;
		
		MakerStoryActivity.removeMessage(ci, mi);
		MakerActionManager.updateDependencies(ci, mi, ci, -1);
		
		int msize = MakerStoryActivity.getChapter(ci).getMessageList().size();
		
		// msize is counted after the removal, while the views are still in place, so child i+1 is
		// the row of the message now at index i.
		for (int i = mi; i < msize; i++) {
			MakerActionManager.updateDependencies(ci, i + 1, ci, i);
			MakerView mv = (MakerView) activity.lly.getChildAt(i + 1);
			if (mv.isExpanded()) mv.load();
		}
		
		// The view is removed only after the loop so that the i+1 positions above stay valid.
		activity.lly.removeViewAt(mi);
		activity.loadOnlyExpanded();
		
		if (msize == 0)
			activity.setOverlayVisibility(View.VISIBLE);
		else
			activity.setOverlayVisibility(View.GONE);
	}
	
	public void addAction() {
		String cmid = message.id;
		// The number after the dot is 1-based; the activity is told to refresh row midx-1 before
		// the editor opens.
		int midx = Integer.valueOf(cmid.substring(cmid.indexOf(".") + 1));
		
		Intent intent = new Intent(getContext(), MakerActionActivity.class);
		intent.putExtra("cmid", cmid);
		activity.setRefreshConfig(midx - 1);
		activity.startActivity(intent);
	}
	
	public void addMessage() {
		String cmid = message.id;
		int midx = Integer.valueOf(cmid.substring(cmid.indexOf(".") + 1));
		
		Intent intent = new Intent(getContext(), message.isPlayer() ? MakerCorePlayerActivity.class : MakerCoreMsgrActivity.class);
		intent.putExtra("cmid", cmid);
		activity.setRefreshConfig(midx - 1);
		activity.startActivity(intent);
	}
	
	public void onRemoveCoreMessage(int index) {
		onRemoveComponent(llyMessage, index);

		if (expanded) preload();
	}
	
	/**
	 * Rows after the removed one start at view index+2 and get index i-2. For example, removing
	 * action 1 from a label plus four actions renumbers views 3 and 4 to 1 and 2. View index+1 is
	 * then removed.
	 */
	public void onRemoveAction(int index) {
		int actCount = llyAction.getChildCount();
		
		for (int i = index + 2; i < actCount; i++)
			((ActionView) llyAction.getChildAt(i)).setIndex(i - 2);
		
		onRemoveComponent(llyAction, index);
	}
	
	/**
	 * Returns true when only the label is left, and shows it.
	 */
	private boolean onRemoveComponent(LinearLayout lly, int index) {
		lly.removeViewAt(index + 1);
		
		if (lly.getChildCount() == 1) { 
			lly.getChildAt(0).setVisibility(View.VISIBLE);
			return true;
		}
		
		return false;
	}
	
	public void toggleContent() {
		if (expanded)
			collapse();
		else
			expand();
		
		expanded = !expanded;	
		rlyContent.invalidate();
	}
	
	public void expand() {
		// Without an activity the change is instant, with duration 0.
		expand(activity == null ? 0 : TOGGLE_ANIM_DUR);
	}
	
	public void expand(int duration) {
		final int pc = previewColorFixed;
		// Fades the preview from white to previewColorFixed and tints the dragger white on the
		// last frame.
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				int color = StoryPickerView.getGradient(Color.WHITE, pc, interpolatedTime);
				rlyPreview.setBackgroundColor(color);
				if (interpolatedTime == 1f) dragger.setColorFilter(Color.WHITE);
			}
			
			@Override public boolean willChangeBounds() { return true; }
		};
		
		anim.setDuration(duration);
		rlyPreview.startAnimation(anim);
		Utils.expand(rlyContent, duration);
	}
	
	public void collapse() {
		int duration = activity == null ? 0 : TOGGLE_ANIM_DUR;
		
		final int pc = previewColorFixed;
		// The reverse of expand: the preview fades back to white and the dragger tint is cleared
		// at the end.
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				int color = StoryPickerView.getGradient(pc, Color.WHITE, interpolatedTime);
				rlyPreview.setBackgroundColor(color);
				if (interpolatedTime == 1f) dragger.clearColorFilter();
			}
			
			@Override public boolean willChangeBounds() { return true; }
		};
		
		anim.setDuration(duration);
		rlyPreview.startAnimation(anim);
		Utils.collapse(rlyContent, duration);
	}
	
	public void setOnClickListener(Runnable rClick) {
		this.rClick = rClick;
	}
	
	public void fireOnClickListener() {
		if (rClick != null) rClick.run();
	}
	
	/**
	 * index is the item index, and +1 skips the label; rows must already be loaded.
	 */
	public void setOnCoreClickListener(Runnable onRelease, int index) {
		((CoreMessageView) llyMessage.getChildAt(index + 1)).onRelease = onRelease;
	}
	
	public void setOnActionClickListener(Runnable onRelease, int index) {
		((ActionView) llyAction.getChildAt(index + 1)).onRelease = onRelease;
	}
	
	public void transformForDialogUse() {
		transformForDialogUse(false);
	}
	
	public void transformForDialogUse(boolean setBubbleBackground) {
		transformForDialogUse(setBubbleBackground, false);
	}
	
	/**
	 * Hides both add buttons, long-click removal and the dragger. forMessages hides the message
	 * label, the messages header and the splitter. Otherwise it hides the action equivalents and
	 * pushes the messages header down 10dp. The bubble background applies only when core messages
	 * exist.
	 */
	public void transformForDialogUse(boolean setBubbleBackground, boolean forMessages) {
		imgAction.setVisibility(View.GONE);
		imgMessage.setVisibility(View.GONE);
		setOnLongClickListener(null);
		
		if (forMessages) {
			llyMessage.getChildAt(0).setVisibility(View.GONE);
			findViewById(R.id.txtMakerMessages).setVisibility(View.GONE);
			findViewById(R.id.splitterMakerMid).setVisibility(View.GONE);
		}
		else {
			llyAction.getChildAt(0).setVisibility(View.GONE);
			findViewById(R.id.txtMakerActions).setVisibility(View.GONE);
			findViewById(R.id.splitterMakerMid).setVisibility(View.GONE);
			
			TextView txtMsg = findViewById(R.id.txtMakerMessages);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtMsg.getLayoutParams();
			params.topMargin = Utils.toPxInt(10);
			txtMsg.setLayoutParams(params);
		}
		
		if (setBubbleBackground && message != null && !message.getCoreMessages().isEmpty())
			txtPreview.setBackgroundResource(message.isPlayer() ? R.drawable.rcpa_single : R.drawable.rcma_single);
		
		dragger.setVisibility(View.GONE);
	}
	
	public boolean isExpanded() {
		return expanded;
	}
}
