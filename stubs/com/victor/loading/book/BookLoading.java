/*
 * Stand-in for the BookLoading view (com.victor.loading.book.BookLoading), which no registry serves: an open book
 * whose page turns over and over once started. It only advances while it is drawn.
 */
package com.victor.loading.book;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class BookLoading extends View {
    private static final long TURN_MS = 800;

    private final Paint cover = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint page = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint turning = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime;
    private boolean started;

    public BookLoading(Context context) {
        this(context, null);
    }

    public BookLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cover.setColor(Color.parseColor("#0084FF"));
        page.setColor(Color.WHITE);
        turning.setColor(Color.LTGRAY);
    }

    public void start() {
        started = true;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(), mid = w / 2, m = Math.min(w, h) / 10;

        canvas.drawRect(0, 0, w, h, cover);
        canvas.drawRect(m, m, mid - m / 4, h - m, page);
        canvas.drawRect(mid + m / 4, m, w - m, h - m, page);

        if (!started)
            return;

        // The turning page sweeps from the right half over to the left, its width shrinking to 0 midway
        float t = ((SystemClock.uptimeMillis() - startTime) % TURN_MS) / (float) TURN_MS;
        float reach = (float) Math.cos(Math.PI * t) * (mid - m);
        canvas.drawRect(Math.min(mid, mid + reach), m, Math.max(mid, mid + reach), h - m, turning);

        postInvalidateOnAnimation();
    }
}
