/*
 * A poll answer label with two modes. Before a vote it shows a selectable background. After a vote
 * it paints a rounded bar behind the text, with a width equal to the option's share of the votes,
 * anchored at the left edge or, in RTL, at the right edge. onSizeChanged rebuilds the bar from the
 * stored fraction, and setDrawableFraction moves the bar's edges for the current width and
 * redraws.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

public class PollOptionTextView extends TextView{

    private boolean showResults;
    private RectF rect, origRect;
    /**
     * drawableFraction is the share of the width the bar covers. It starts at 1, so the bar spans
     * the full width until a fraction is set.
     */
    private float drawableFraction, animatioProgress;
    private Paint backgroundPaint;
    private boolean didUserVote, RTL;

    public PollOptionTextView(Context context) {
        super(context);
        init();
    }

    public PollOptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PollOptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PollOptionTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        rect = new RectF();
        origRect = new RectF();
        drawableFraction = 1;
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.BLUE);
        RTL = CommonUtilities.isRTL();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar is drawn before super.onDraw so the text is painted over it, and only after
        // initPostVote turns results on.
        if(showResults)
            canvas.drawRoundRect(rect, 6, 6, backgroundPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Prefers the laid-out width when it is nonzero, then rebuilds both rects from the stored
        // fraction.
        if(getWidth() != 0)
            w = getWidth();
        if (RTL) {
            origRect.set(w - (drawableFraction * w), 0, w, h);
            rect.set(w - (drawableFraction * w), 0, w, h);
        } else {
            origRect.set(0, 0, drawableFraction * w, h);
            rect.set(0, 0, w * drawableFraction, h);
        }
    }

    /**
     * Example: width 400, fraction 0.25. In LTR right becomes 100 while left stays at 0 from
     * onSizeChanged; in RTL the bar spans 300 to 400.
     */
    public void setDrawableFraction(float fraction) {
        drawableFraction = fraction;
        if (RTL) {
            rect.right = getWidth();
            rect.left = getWidth() - (getWidth() * fraction);
        } else {
            rect.right = getWidth() * drawableFraction;
        }

        invalidate();
    }

    public void setPollOption(String value) {
        setText(value);
    }

    public void initPreVote() {
        showResults = false;
        setTextColor(ContextCompat.getColor(getContext(), R.color.poll_option_text_color));
        setBackgroundResource(R.drawable.selector_poll_option);
    }

    public void initPostVote(int votes, int totalVotes, boolean didUserVote){
        // Resource 0 removes the background so the bar shows; updatePaint runs before
        // setDrawableFraction so the invalidate there draws with the new color.
        setBackgroundResource(0);
        showResults = true;
        this.didUserVote = didUserVote;
        setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
        updatePaint();
        setDrawableFraction((float)votes / (float)totalVotes);
    }

    private void updatePaint(){
        if(didUserVote)
            backgroundPaint.setColor(ContextCompat.getColor(getContext(),
                    R.color.background_poll_option_voted));
        else
            backgroundPaint.setColor(ContextCompat.getColor(getContext(),
                    R.color.background_poll_option_not_voted));
    }
}
