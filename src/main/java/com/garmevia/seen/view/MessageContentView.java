/*
 * A chat bubble holding text and an optional photo, drawn with a rounded mask whose flat corners
 * depend on its place in a group and on the sender side. update sets colors and state, setPhoto
 * and setText decide which child shows, and onDraw shapes the mask to the visible child's width.
 * Expressive mode drops the bubble look, centring small plain text and hiding the photo. Once it
 * is on, setPhoto refuses new photos.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmevia.seen.R;
import com.garmevia.seen.util.Utils;

public class MessageContentView extends RelativeLayout {
	public final static int CORNER_RADIUS_DEF = 20;

	private ImageView imgContent;
	private TextView txtMessage;
	
	private int bubbleType;

	/**
	 * One DST_IN paint shared by all bubbles, created on the first draw.
	 */
	public static Paint paint;
	private String photoFile;
	private boolean isPlayer, selected, realTalk, expressive;
	
	public MessageContentView(Context context) {
		this(context, null);
	}

	public MessageContentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MessageContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		inflate(context, R.layout.view_message_content, this);
		txtMessage = findViewById(R.id.txtVmc);
		imgContent = findViewById(R.id.imgVmc);
		
		// Uses a software layer on API 11–17, where clipPath is not supported on
		// hardware-accelerated canvases.
		if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11)
			setLayerType(LAYER_TYPE_SOFTWARE, null);
	}
	
	public void update(boolean isPlayer, int bubbleType, boolean selected, boolean realTalk) {
		int color = Color.WHITE;
		
		// In realTalk the bubble is black with white text, and the colors swap when it is
		// selected.
		if (!realTalk) {
			String prefix = "chat_" + (isPlayer ? "player" : "msgr");
			String colorName = prefix + (selected ? "_selected" : "");
	
			int colorRes = -1;
			
			// The color id is found by name at runtime, for example "chat_player_selected". If no
			// such field exists, colorRes stays -1 and the background is left as it was.
			try { colorRes = R.color.class.getField(colorName).getInt(null); }
			catch (NoSuchFieldException e) { e.printStackTrace(); }
			catch (IllegalAccessException e) { e.printStackTrace(); }

			if (colorRes != -1) txtMessage.setBackgroundResource(colorRes);			
			color = isPlayer ? Color.WHITE : Color.BLACK;
		}
		else {
			txtMessage.setBackgroundColor(selected ? Color.WHITE : Color.BLACK);
			color = selected ? Color.BLACK : Color.WHITE;
		}
		
		txtMessage.setTextColor(color);
		txtMessage.setLinkTextColor(color);
		
		// A redraw is forced only when the bubble type changes, since the mask corners depend on
		// it.
		if (this.bubbleType != bubbleType)
			invalidate();
		
		this.isPlayer = isPlayer;
		this.bubbleType = bubbleType;
		this.selected = selected;
		this.realTalk = realTalk;
	}

	public String getText() {
		// "@null" marks hidden text, matching the value setText accepts.
		if (txtMessage.getVisibility() == GONE) return "@null";
		return txtMessage.getText().toString();
	}
	
	public void setText(String content, boolean linkify) {
		// "@null" hides the text only when a photo is already visible, so setPhoto must run first;
		// otherwise "@null" is shown literally.
		if (content.equals("@null") && isPhotoVisible())
			txtMessage.setVisibility(GONE);
		else {
			txtMessage.setText(content);
			txtMessage.setVisibility(VISIBLE);
		}
		
		if (linkify)
			Linkify.addLinks(txtMessage, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	}
	
	public String getPhotoFile() {
		return photoFile;
	}
	
	public boolean isPhotoVisible() {
		return imgContent.getVisibility() == VISIBLE;
	}

	public void setPhoto(String photoFile, Bitmap photo) {
		// A photo is shown only with a non-empty name and a bitmap outside expressive mode;
		// otherwise the image hides while photoFile keeps its previous value.
		if (photoFile != null && !photoFile.isEmpty() && photo != null && !expressive) {
			this.photoFile = photoFile;
			imgContent.setImageBitmap(photo);
			imgContent.setVisibility(VISIBLE);
		} else
			imgContent.setVisibility(GONE);
	}
	
	public void enableExpressiveMode() {
		if (expressive) return;
		expressive = true;
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int pad = Utils.toPxInt(5);
		params.topMargin = params.bottomMargin = pad;
		params.rightMargin = pad * 2;
		params.leftMargin = pad;
		
		txtMessage.setBackgroundResource(0);
		txtMessage.setBackgroundColor(Color.TRANSPARENT);
		txtMessage.setLayoutParams(params);
		txtMessage.setGravity(Gravity.CENTER);
		txtMessage.setTextColor(!realTalk ? Color.GRAY : Color.WHITE);
		txtMessage.setTextSize(13);
		
		imgContent.setVisibility(GONE);
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!expressive) {
			if (paint == null) makePaint();
			
			final float scale = Utils.toPx();
			final float radius = MessageContentView.CORNER_RADIUS_DEF * scale;

			Path mask = new Path();
			RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
			// The mask spans the visible child's width, anchored right for the player and left
			// otherwise.
			float maskWidth = imgContent.getVisibility() == VISIBLE ? imgContent.getWidth() : txtMessage.getWidth();
			
			if (isPlayer) {
				rect.left = this.getWidth() - maskWidth;
				rect.right = this.getWidth();
			} else
				rect.right = maskWidth;

			float[] cor = new float[] {
					radius, radius, // tl
					radius, radius, // tr
					radius, radius, // br
					radius, radius // bl
			};
			
			// Player bubbles flatten right-side corners, others left-side ones. START flattens the
			// bottom corner, END the top and MIDDLE both; for example, a player START bubble loses
			// only its bottom-right rounding.
			switch (bubbleType) {
			case MessageView.BUBBLE_START:
				if (isPlayer) {
					cor[4] = cor[5] = 0;
				} else {
					cor[6] = cor[7] = 0;
				}
				break;
			case MessageView.BUBBLE_END:
				if (isPlayer) {
					cor[2] = cor[3] = 0;
				} else {
					cor[0] = cor[1] = 0;
				}
				break;
			case MessageView.BUBBLE_MIDDLE:
				if (isPlayer) {
					cor[2] = cor[3] = cor[4] = cor[5] = 0;
				} else {
					cor[0] = cor[1] = cor[6] = cor[7] = 0;
				}
				break;
			}
			
			mask.addRoundRect(rect, cor, Path.Direction.CW);
			// The clip confines later drawing on this canvas to the rounded shape.
			canvas.clipPath(mask);
			canvas.drawPath(mask, paint);
		}
		
		super.onDraw(canvas);
	}
	
	private static void makePaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}
}
